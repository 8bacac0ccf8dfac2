/*
 * Carries the approval result: its status, identifiers, document type, approver and time, document
 * hash, and idempotency key.
 */
package pl.elnelor.mobile.data

data class AiDocumentApprovalResponse(
    val status: String,
    val approvalId: String,
    val offerDraftId: String,
    val draftId: String,
    val documentType: String,
    val approvedAt: String,
    val approvedBy: String,
    val documentHash: String,
    val approvalIdempotencyKey: String
)
