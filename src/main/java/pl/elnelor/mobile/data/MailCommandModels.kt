/*
 * Turns a MailCommandRequest into the JSON body of a mail command, and checks whether a
 * mail-command response carries a usable PDF preview. buildMailCommandRequestJson only wraps the
 * map from buildMailCommandRequestFields, so any change to which keys are sent belongs in the
 * fields builder.
 */
package pl.elnelor.mobile.data

import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * True only when all five checks pass. The content type is compared ignoring case, so
 * "Application/PDF" passes, and a size of 0 fails.
 */
fun isVerifiedPdfPreviewResponse(response: MailCommandResponse): Boolean {
    return response.status == "PREVIEW_READY" &&
        response.attachmentContentType.equals("application/pdf", ignoreCase = true) &&
        response.previewUrl.startsWith("/api/mail/document-preview-file?") &&
        response.attachmentSha256.isNotBlank() &&
        response.sizeBytes > 0L
}

fun buildMailCommandRequestFields(request: MailCommandRequest): LinkedHashMap<String, Any> {
    // LinkedHashMap keeps insertion order, so the keys come out in the order they are put here.
    return LinkedHashMap<String, Any>().apply {
        // These six fields are always sent, even when their value is an empty string.
        put("recipientEmail", request.recipientEmail)
        put("recipientName", request.recipientName)
        put("subject", request.subject)
        put("bodyText", request.bodyText)
        put("orderId", request.orderId)
        put("documentType", request.documentType)
        // Optional strings are left out when blank (empty or only whitespace), so the server sees
        // no key instead of "".
        if (request.command.isNotBlank()) put("command", request.command)
        if (request.documentRenderFormat.isNotBlank()) put("documentRenderFormat", request.documentRenderFormat)
        if (request.senderAccountKey.isNotBlank()) put("senderAccountKey", request.senderAccountKey)
        if (request.approvalId.isNotBlank()) put("approvalId", request.approvalId)
        if (request.documentHash.isNotBlank()) put("documentHash", request.documentHash)
        if (request.sendIdempotencyKey.isNotBlank()) put("sendIdempotencyKey", request.sendIdempotencyKey)
        if (request.offerDraftId.isNotBlank()) put("offerDraftId", request.offerDraftId)
        if (request.offerDataJson.isNotBlank()) put("offerDataJson", request.offerDataJson)
        if (request.offerDocumentText.isNotBlank()) put("offerDocumentText", request.offerDocumentText)
        if (request.reportDocumentText.isNotBlank()) put("reportDocumentText", request.reportDocumentText)
        if (request.reportDataJson.isNotBlank()) put("reportDataJson", request.reportDataJson)
        if (request.attachmentFileName.isNotBlank()) put("attachmentFileName", request.attachmentFileName)
        // Always sent, even when blank. The request defaults it to application/pdf.
        put("attachmentContentType", request.attachmentContentType)
        if (request.attachmentBase64.isNotBlank()) put("attachmentBase64", request.attachmentBase64)
        // The flags are added only when true. When false, the key is absent rather than set to
        // false.
        if (request.previewOnly) put("previewOnly", true)
        if (request.dryRunRecipientProof) put("dryRunRecipientProof", true)
    }
}

fun buildMailCommandRequestJson(request: MailCommandRequest): JSONObject {
    // The map is passed to org.json's map constructor, so the JSON keys and their order come
    // straight from the fields builder.
    return JSONObject(buildMailCommandRequestFields(request) as Map<*, *>)
}
