/*
 * Stores a successful AI closing-report approval in the shared approval state. First the item
 * under approvalKey takes the server's approval id, time, approver and status. Then the
 * screen-level state is reset and shows the server message.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.AiDocumentApprovalResponse

internal fun approveClosingReportDraftSuccess(
    approvalKey: String,
    response: AiDocumentApprovalResponse,
    recipientEmail: String,
    currentUser: DemoUser,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // A blank hash or approver from the server does not overwrite. The hash keeps the item's
    // earlier value, and the approver falls back to the current user's login.
    updateOfferAiApprovalItem(offerAiApprovalState, approvalKey) { item ->
        item.copy(
            documentHash = response.documentHash.ifBlank { item.documentHash },
            localApprovalId = response.approvalId,
            localApprovedAt = response.approvedAt,
            localApprovedBy = response.approvedBy.ifBlank { currentUser.login },
            recipientEmail = recipientEmail,
            lastServerStatus = response.status,
            lastServerMessage = buildAiApprovalServerMessage(response),
        )
    }
    // Clears the active item and the error and shows the same server message that was stored on the item.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        activeItemKey = "",
        message = buildAiApprovalServerMessage(response),
        error = null,
    )
}
