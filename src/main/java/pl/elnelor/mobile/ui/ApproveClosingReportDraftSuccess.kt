package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.AiDocumentApprovalResponse

private fun approveClosingReportDraftSuccess(
    approvalKey: String,
    response: AiDocumentApprovalResponse,
    recipientEmail: String,
    currentUser: DemoUser,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // approvalId, approvedAt and status always come from the server. A blank hash keeps the item's
    // existing hash, and a blank approver falls back to the current user's login.
    updateOfferAiApprovalItem(offerAiApprovalState, approvalKey) { item ->
        item.copy(
            documentHash = response.documentHash.ifBlank { item.documentHash },
            approvalId = response.approvalId,
            approvedAtRaw = response.approvedAt,
            approvedBy = response.approvedBy.ifBlank { currentUser.login },
            recipientEmail = recipientEmail,
            approvalStatus = response.status,
            approvalMessage = buildAiApprovalServerMessage(response),
        )
    }
    // Clears both error fields and shows the same server message that was stored on the item.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        resendError = "",
        submitMessage = buildAiApprovalServerMessage(response),
        approvalError = null,
    )
}
