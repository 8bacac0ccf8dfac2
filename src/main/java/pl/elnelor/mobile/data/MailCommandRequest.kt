/*
 * Holds every input for one mail command. The first eight fields must be supplied, and the rest
 * default to empty strings, false, or application/pdf.
 */
package pl.elnelor.mobile.data

/**
 * A blank string default means "not sent". buildMailCommandRequestFields drops blank optional
 * strings and false flags, but it always includes attachmentContentType.
 */
data class MailCommandRequest(
    val requesterLogin: String,
    val requesterRole: String,
    val recipientEmail: String,
    val recipientName: String,
    val subject: String,
    val bodyText: String,
    val orderId: String,
    val documentType: String,
    val command: String = "",
    val senderAccountKey: String = "",
    val documentRenderFormat: String = "",
    val offerDataJson: String = "",
    val offerDocumentText: String = "",
    val reportDocumentText: String = "",
    val reportDataJson: String = "",
    val approvalId: String = "",
    val documentHash: String = "",
    val sendIdempotencyKey: String = "",
    val offerDraftId: String = "",
    val attachmentFileName: String = "",
    val attachmentContentType: String = "application/pdf",
    val attachmentBase64: String = "",
    val previewOnly: Boolean = false,
    val dryRunRecipientProof: Boolean = false,
)
