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
    // the address passed in. The response status fills both lastServerStatus and localSendStatus.
    updateOfferAiApprovalItem(offerAiApprovalState, approvalKey) { current: OfferAiDraftItem ->
        current.copy(
            localApprovalId = response.approvalId.ifBlank { current.localApprovalId },
            lastServerStatus = response.status,
            localSendIdempotencyKey = response.sendIdempotencyKey,
            localMailLogId = response.mailLogId,
            recipientEmail = response.recipientEmail.ifBlank { recipientEmail },
            localSendStatus = response.status,
            lastServerMessage = buildMailCommandServerMessage(response),
        )
    }
    // The same server message is shown on the item and here, and any earlier error is cleared.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        activeItemKey = "",
        message = buildMailCommandServerMessage(response),
        error = null,
    )
}
