/*
 * Holds one offer draft as immutable values: identifiers, message and document texts, JSON
 * payloads kept as raw strings, version links, a document hash, and local approval and sending
 * fields.
 */
package pl.elnelor.mobile.data

/**
 * As a data class it compares by value and offers copy(); the local and last-server fields default
 * to empty strings, so callers can omit them and fill them in later through copy.
 */
data class OfferAiDraftItem(
    val fileName: String,
    val draftId: String,
    val approvalKey: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val orderId: String,
    val documentType: String,
    val senderAccountKey: String,
    val senderLabel: String,
    val address: String,
    val subject: String,
    val bodyText: String,
    val offerDocumentText: String,
    val reportDocumentText: String,
    val offerDataJson: String,
    val reportDataJson: String,
    val recipientName: String,
    val recipientEmail: String,
    val draftVersion: Int,
    val currentVersionId: String,
    val previousVersionId: String,
    val iterationHistoryJson: String,
    val documentHash: String,
    val localApprovalId: String = "",
    val localApprovedAt: String = "",
    val localApprovedBy: String = "",
    val localSendStatus: String = "",
    val localSendIdempotencyKey: String = "",
    val localMailLogId: String = "",
    val localRecipientEmail: String = "",
    val lastServerStatus: String = "",
    val lastServerMessage: String = "",
)
