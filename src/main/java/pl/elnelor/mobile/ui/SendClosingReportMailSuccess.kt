package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.MailCommandResponse
import pl.elnelor.mobile.data.OfferAiDraftItem

internal fun sendClosingReportMailSuccess(
    approvalKey: String,
    response: MailCommandResponse,
    recipientEmail: String,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // Blank server fields fall back to local values: approvalId to localApprovalId, recipient to
    // the address passed in. The response status fills both approvalStatus and sendStatus.
    updateOfferAiApprovalItem(offerAiApprovalState, approvalKey) { current: OfferAiDraftItem ->
        current.copy(
            approvalId = response.approvalId.ifBlank { current.localApprovalId },
            approvalStatus = response.status,
            sendIdempotencyKey = response.sendIdempotencyKey,
            mailLogId = response.mailLogId,
            recipientEmail = response.recipientEmail.ifBlank { recipientEmail },
            sendStatus = response.status,
            serverMessage = buildMailCommandServerMessage(response),
        )
    }
    // The same server message is shown on the item and here, and any earlier error is cleared.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        pendingMessage = "",
        serverMessage = buildMailCommandServerMessage(response),
        errorMessage = null,
    )
}
