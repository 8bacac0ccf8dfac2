/*
 * Groups what is needed to save an AI-drafted message: requester login and role, approval key,
 * order, document type, sender, recipient, address, subject and body text.
 */
package pl.elnelor.mobile.data

/**
 * The last seven fields are optional and default to empty strings.
 */
data class AiDraftSavePayload(
    val requesterLogin: String,
    val requesterRole: String,
    val approvalKey: String,
    val orderId: String,
    val documentType: String,
    val senderAccountKey: String,
    val senderLabel: String,
    val recipientName: String,
    val recipientEmail: String,
    val address: String,
    val subject: String,
    val bodyText: String,
    val offerDocumentText: String = "",
    val reportDocumentText: String = "",
    val offerDataJson: String = "",
    val reportDataJson: String = "",
    val sourceTab: String = "",
    val sourceDraftKey: String = "",
    val adminRevisionInstructions: String = ""
)
