/*
 * Groups the requester, order, recipient and message fields that make up one document approval
 * request.
 */
package pl.elnelor.mobile.data

data class AiDocumentApprovalPayload(
    val requesterLogin: String,
    val requesterRole: String,
    val approvalKey: String,
    val orderId: String,
    val documentType: String,
    val recipientName: String,
    val recipientEmail: String,
    val subject: String,
    val bodyText: String,
    val offerDocumentText: String = "",
    val reportDocumentText: String = "",
    val offerDataJson: String = "",
    val reportDataJson: String = "",
    val buildingAddress: String = "",
    val documentHash: String = ""
)
