// Stands in for the backend's approval and chat calls (shared/map/data.md §2): the review queue (/api/review-items,
// /api/review-action, whose decision also moves the item's order in OrderRoutes.kt) over the review items that
// /api/review-item keeps (OrderWorkRoutes.kt), the offer-AI drafts
// (/api/offer-ai/drafts) kept as the orders' mail drafts that /api/offer-ai/approval and /api/mail/send-document act on,
// the offer-AI job (/api/offer-ai/job) and the bug-team chat (/api/feedback-items with its screenshots) over the notes
// that /api/feedback-item keeps. seed.json's "reviewItems" are in the queue from the start.
// The offer-AI job is a plain stand-in, not an AI: it builds its draft from the fields it was sent and answers DONE at once.
package standin

import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

private val REVIEW_STATUSES = mapOf(
    "approve" to "ZATWIERDZONE", "approve_partial" to "ZATWIERDZONE_ROBOCZO", "reject" to "ODRZUCONE", "question" to "PYTANIE",
)
// Where a decision moves the item's order, as the app's applyReviewAction: a final approval closes it, a partial
// approval or a rejection puts it back in work; a question leaves it to be checked.
private val ORDER_STATUS_CODES = mapOf("approve" to "ARCHIVED", "approve_partial" to "IN_PROGRESS", "reject" to "IN_PROGRESS")

/** An order's mail draft as the AI approvals list it. */
private fun draftJson(mail: JSONObject): JSONObject {
    val report = mail.optString("sendDocumentType").contains("REPORT", ignoreCase = true)
    val document = mail.optString("documentPreviewText")
    return JSONObject().put("fileName", "offer-ai-drafts/${mail.optString("approvalKey")}.json").put("draftId", mail.optString("approvalKey"))
        .put("approvalKey", mail.optString("approvalKey")).put("status", mail.optString("status"))
        .put("createdAt", mail.optString("draftCreatedAt")).put("updatedAt", mail.optString("updatedAt", mail.optString("draftCreatedAt")))
        .put("orderId", mail.optString("orderId")).put("documentType", mail.optString("sendDocumentType"))
        .put("senderAccountKey", mail.optString("senderAccountKey")).put("senderLabel", mail.optString("senderLabel"))
        .put("address", mail.optString("address")).put("subject", mail.optString("subject")).put("bodyText", mail.optString("bodyText"))
        .put("offerDocumentText", if (report) "" else document).put("reportDocumentText", if (report) document else "")
        .put("offerDataJson", mail.optString("offerDataJson")).put("reportDataJson", mail.optString("reportDataJson"))
        .put("recipientName", mail.optString("recipientName"))
        .put("recipientEmail", (0 until (mail.optJSONArray("recipients")?.length() ?: 0)).joinToString(", ") { mail.getJSONArray("recipients").getString(it) })
        .put("draftVersion", mail.optString("version", "1").toIntOrNull() ?: 1).put("currentVersionId", mail.optString("currentVersionId"))
        .put("previousVersionId", mail.optString("previousVersionId")).put("iterationHistoryJson", mail.optString("iterationHistoryJson"))
        .put("documentHash", mail.optString("documentHash"))
}

/** The answer E of a saved or generated draft. */
private fun draftResponse(mail: JSONObject, body: JSONObject) = JSONObject().put("status", mail.optString("status"))
    .put("draftId", mail.optString("approvalKey")).put("approvalKey", mail.optString("approvalKey"))
    .put("documentType", mail.optString("sendDocumentType")).put("documentHash", mail.optString("documentHash"))
    .put("updatedAt", mail.optString("updatedAt")).put("subject", mail.optString("subject")).put("bodyText", mail.optString("bodyText"))
    .put("offerDocumentText", mail.optString("documentPreviewText"))
    .apply { listOf("offerScope", "offerMaterials", "offerRealizationTerm", "offerFixedNet", "offerVatRate", "offerAdditionalTerms").forEach { put(it, body.optString(it)) } }

/** Keeps a draft as a new version of the order's mail with its approval key, waiting for approval. */
private fun StandInServer.saveDraft(body: JSONObject, login: String): JSONObject {
    val orderId = body.optString("orderId")
    val approvalKey = body.optString("approvalKey").ifBlank { "offer-ai-${UUID.randomUUID()}" }
    val mails = orderWork.correspondence.getOrPut(orderId) { ArrayList() }
    val mail = mails.firstOrNull { it.optString("approvalKey") == approvalKey }
        ?: JSONObject().put("orderId", orderId).put("approvalKey", approvalKey).put("version", "0")
            .put("draftCreatedAt", Instant.now().toString()).put("draftActor", login).also { mails += it }
    val version = (mail.optString("version").toIntOrNull() ?: 0) + 1
    val documentType = body.optString("documentType").ifBlank { mail.optString("sendDocumentType").ifBlank { "OFFER" } }
    mail.put("type", documentType).put("sendDocumentType", documentType).put("status", "NEEDS_APPROVAL")
        .put("previousVersionId", mail.optString("currentVersionId")).put("currentVersionId", "$approvalKey-v$version").put("version", "$version")
        .put("subject", body.optString("subject")).put("bodyText", body.optString("bodyText"))
        .put("documentPreviewText", body.optString("offerDocumentText").ifBlank { body.optString("reportDocumentText") })
        .put("recipientName", body.optString("recipientName")).put("recipients", JSONArray(body.optString("recipientEmail").split(',').map(String::trim).filter(String::isNotBlank)))
        .put("address", body.optString("address").ifBlank { body.optString("buildingAddress") }).put("senderLabel", body.optString("senderLabel"))
        .put("senderAccountKey", body.optString("senderAccountKey")).put("offerDataJson", body.optString("offerDataJson"))
        .put("reportDataJson", body.optString("reportDataJson")).put("updatedAt", Instant.now().toString()).put("draftActor", login)
        .put("iterationHistoryJson", JSONArray(mail.optString("iterationHistoryJson").ifBlank { "[]" })
            .put(JSONObject().put("version", version).put("by", login).put("instructions", body.optString("adminRevisionInstructions"))).toString())
        .remove("approvalId")
    return mail
}

private val seededReviewItemsByServer = WeakHashMap<StandInServer, List<JSONObject>>()

/** The seed's review items, with the decisions taken on them. */
val StandInServer.seededReviewItems: List<JSONObject>
    get() = synchronized(seededReviewItemsByServer) { seededReviewItemsByServer[this].orEmpty() }

fun StandInServer.installApprovalRoutes(seed: JSONObject, moveOrder: (String, String) -> Unit) {
    // The seed's items stand before those the technicians send.
    val seeded = seed.optJSONArray("reviewItems")?.let { items -> (0 until items.length()).map { JSONObject(items.getJSONObject(it).toString()) } }.orEmpty()
    synchronized(seededReviewItemsByServer) { seededReviewItemsByServer[this] = seeded }
    val reviewItems = { seeded + orderWork.reviewItems }
    val jobs = HashMap<String, JSONObject>()

    route("GET", "/api/review-items") {
        list(reviewItems().filter { it.optString("status") == "OCZEKUJE" })
    }
    route("POST", "/api/review-action") { request ->
        val body = request.json()
        val item = reviewItems().firstOrNull { it.optString("fileName") == body.optString("fileName") }
        val status = REVIEW_STATUSES[body.optString("action")]
        when {
            item == null -> error(404, "Nie ma pozycji ${body.optString("fileName")}")
            status == null -> error(400, "Nieznana decyzja ${body.optString("action")}")
            else -> {
                item.put("status", status).put("decidedBy", body.optString("decidedBy")).put("decidedRole", body.optString("decidedRole"))
                    .put("decisionComment", body.optString("comment")).put("decidedAt", Instant.now().toString())
                ORDER_STATUS_CODES[body.optString("action")]?.let { moveOrder(item.optString("orderId"), it) }
                ok(JSONObject().put("status", status))
            }
        }
    }
    route("GET", "/api/offer-ai/drafts") {
        list(orderWork.correspondence.values.flatten().map(::draftJson))
    }
    route("POST", "/api/offer-ai/drafts") { request ->
        val body = request.json()
        if (body.optString("orderId").isBlank()) error(400, "Brak zlecenia") else ok(draftResponse(saveDraft(body, request.login()), body))
    }
    route("POST", "/api/offer-ai/job") { request ->
        val body = request.json()
        if (body.optString("orderId").isBlank()) return@route error(400, "Brak zlecenia")
        val lines = listOf(
            "Zakres prac" to body.optString("offerScope"), "Materialy" to body.optString("offerMaterials"),
            "Termin realizacji" to body.optString("offerRealizationTerm"), "Waznosc oferty (dni)" to body.optString("offerValidityDays"),
            "Cena netto" to body.optString("offerFixedNet"), "Stawka VAT" to body.optString("offerVatRate"),
        ).filter { it.second.isNotBlank() }.map { "${it.first}: ${it.second}" }
        val draft = JSONObject(body.toString())
            .put("documentType", "OFFER").put("address", body.optString("buildingAddress"))
            .put("subject", listOf("Oferta", body.optString("offerCategory"), body.optString("buildingAddress")).filter(String::isNotBlank).joinToString(" - "))
            .put("bodyText", "Dzien dobry, w zalaczeniu oferta dla ${body.optString("buildingAddress")}.")
            .put("offerDocumentText", (listOf(body.optString("offerDocumentText")) + lines).filter(String::isNotBlank).joinToString("\n"))
        val jobId = UUID.randomUUID().toString()
        jobs[jobId] = draftResponse(saveDraft(draft, request.login()), body)
        ok(JSONObject().put("jobId", jobId).put("status", "QUEUED"))
    }
    route("GET", "/api/offer-ai/job") { request ->
        val result = jobs[request.query["id"].orEmpty()]
        if (result == null) error(404, "Nie ma zadania ${request.query["id"]}")
        else ok(JSONObject().put("status", "DONE").put("stage", "DONE").put("detail", "Szkic zlozony z przeslanych pol").put("result", result))
    }
    route("GET", "/api/feedback-items") {
        list(orderWork.feedbackItems.map { note ->
            val screenshot = note.optString("attachmentBase64").isNotBlank()
            JSONObject(note.toString()).apply { remove("attachmentBase64") }
                .put("attachmentFileName", if (screenshot) note.optString("attachmentName") else "")
                .put("attachmentDownloadUrl", if (screenshot) "/api/feedback-attachment?file=${note.optString("fileName")}" else "")
        })
    }
    route("GET", "/api/feedback-attachment") { request ->
        val note = orderWork.feedbackItems.firstOrNull { it.optString("fileName") == request.query["file"] && it.optString("attachmentBase64").isNotBlank() }
        if (note == null) error(404, "Nie ma takiego pliku")
        else StandInServer.Reply(200, "", note.optString("attachmentMimeType").ifBlank { "application/octet-stream" },
            Base64.getDecoder().decode(note.getString("attachmentBase64")))
    }
}
