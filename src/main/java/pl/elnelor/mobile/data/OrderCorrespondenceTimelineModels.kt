/*
 * Converts a JSON payload into an OrderCorrespondenceTimeline of items, each carrying its own
 * actions and attachments. parseOrderCorrespondenceTimeline is the entry point: it keeps only the
 * object entries of "items" and maps each one through toOrderCorrespondenceTimelineItem. That
 * mapper reads the flat fields itself and hands the nested action objects to
 * toOrderCorrespondenceAction and the attachment array to attachmentList. Parsing is lenient, so
 * absent keys become empty strings, false or empty lists, and malformed array entries are dropped
 * without an exception.
 */
package pl.elnelor.mobile.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing or non-array "items" yields an empty item list, not an error.
 */
fun parseOrderCorrespondenceTimeline(root: JSONObject): OrderCorrespondenceTimeline {
    return OrderCorrespondenceTimeline(
        schema = root.optString("schema"),
        items = root.optJSONArray("items").objectList().map(JSONObject::toOrderCorrespondenceTimelineItem),
    )
}

private fun JSONObject.toOrderCorrespondenceTimelineItem(): OrderCorrespondenceTimelineItem {
    // Substituting an empty object lets each optJSONObject lookup below return null, so every
    // action comes out disabled rather than failing.
    val actions = optJSONObject("actions") ?: JSONObject()
    // Absent string keys map to empty strings, while detailAvailability falls back to "FULL" when
    // its key is absent.
    return OrderCorrespondenceTimelineItem(
        type = optString("type"),
        status = optString("status"),
        recipients = optJSONArray("recipients").stringList(),
        recipientName = optString("recipientName"),
        subject = optString("subject"),
        bodyPreview = optString("bodyPreview"),
        documentPreviewText = optString("documentPreviewText"),
        reportDataJson = optString("reportDataJson"),
        approvalKey = optString("approvalKey"),
        sendDocumentType = optString("sendDocumentType"),
        sendDocumentRenderFormat = optString("sendDocumentRenderFormat"),
        documentHash = optString("documentHash"),
        version = optString("version"),
        approvalId = optString("approvalId"),
        mailLogId = optString("mailLogId"),
        sentAt = optString("sentAt"),
        error = optString("error"),
        sendIdempotencyKey = optString("sendIdempotencyKey"),
        previewContentAvailable = optBoolean("previewContentAvailable", false),
        previewPdfAvailable = optBoolean("previewPdfAvailable", false),
        previewEndpoint = optString("previewEndpoint"),
        manualSendAllowed = optBoolean("manualSendAllowed", false),
        approveAction = actions.optJSONObject("approve").toOrderCorrespondenceAction(),
        previewAction = actions.optJSONObject("preview").toOrderCorrespondenceAction(),
        downloadAction = actions.optJSONObject("download").toOrderCorrespondenceAction(),
        sendAction = actions.optJSONObject("send").toOrderCorrespondenceAction(),
        senderAccountKey = optString("senderAccountKey"),
        senderLabel = optString("senderLabel"),
        bodyText = optString("bodyText"),
        draftCreatedAt = optString("draftCreatedAt"),
        draftUpdatedAt = optString("draftUpdatedAt"),
        draftActor = optString("draftActor"),
        approvedAt = optString("approvedAt"),
        approvedBy = optString("approvedBy"),
        sentBy = optString("sentBy"),
        detailAvailability = optString("detailAvailability", "FULL"),
        missingDetailFields = optJSONArray("missingDetailFields").stringList(),
        detailRecoveryCode = optString("detailRecoveryCode"),
        editableDraft = optBoolean("editableDraft", false),
        immutableSent = optBoolean("immutableSent", false),
        attachments = optJSONArray("attachments").attachmentList(),
    )
}

/**
 * Null or missing action objects produce allowed = false with empty url, method and requires. A
 * present object counts as allowed only if "allowed" is true.
 */
private fun JSONObject?.toOrderCorrespondenceAction(): OrderCorrespondenceAction {
    return OrderCorrespondenceAction(
        allowed = this != null && optBoolean("allowed", false),
        url = this?.optString("url").orEmpty(),
        method = this?.optString("method").orEmpty(),
        requires = this?.optJSONArray("requires").stringList(),
    )
}

/**
 * Null arrays give an empty list, which lets callers chain straight off optJSONArray.
 */
private fun JSONArray?.stringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        // Each entry is trimmed and blank ones are dropped, so ["  a ", "", " "] becomes ["a"].
        for (index in 0 until length()) optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
    }
}

private fun JSONArray?.objectList(): List<JSONObject> {
    if (this == null) return emptyList()
    return buildList {
        // Non-object entries are skipped, so [{}, 5, "x"] yields one object.
        for (index in 0 until length()) optJSONObject(index)?.let(::add)
    }
}

private fun JSONArray?.attachmentList(): List<OrderCorrespondenceAttachment> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Entries that are not objects are skipped. An attachment without "actions" gets
            // disabled open and download actions.
            optJSONObject(index)?.let { attachment ->
                val actions = attachment.optJSONObject("actions") ?: JSONObject()
                // isNull is true both for a missing key and for a JSON null, so either case gives
                // a null sizeBytes, while {"sizeBytes": 2048} gives 2048.
                add(
                    OrderCorrespondenceAttachment(
                        attachmentId = attachment.optString("attachmentId"),
                        name = attachment.optString("name"),
                        mimeType = attachment.optString("mimeType"),
                        sizeBytes = attachment.takeUnless { it.isNull("sizeBytes") }?.optLong("sizeBytes"),
                        sha256 = attachment.optString("sha256"),
                        kind = attachment.optString("kind"),
                        availability = attachment.optString("availability"),
                        openAction = actions.optJSONObject("open").toOrderCorrespondenceAction(),
                        downloadAction = actions.optJSONObject("download").toOrderCorrespondenceAction(),
                    ),
                )
            }
        }
    }
}
