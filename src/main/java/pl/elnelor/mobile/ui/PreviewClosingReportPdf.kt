/*
 * Records a closing-report preview result on one offer AI approval item and on the screen-level
 * approval state.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.MailCommandResponse

internal fun previewClosingReportPdf(
    approvalKey: String,
    response: MailCommandResponse,
    offerAiApprovalState: androidx.compose.runtime.MutableState<OfferAiApprovalState>
) {
    // The item keeps its old local approval id when the response id is null or blank, so an id of
    // " " leaves it unchanged.
    updateOfferAiApprovalItem(offerAiApprovalState, approvalKey) { draft ->
        draft.copy(
            localApprovalId = response.approvalId?.takeIf { it.isNotBlank() }?.toString() ?: draft.localApprovalId,
            status = response.status,
            lastServerMessage = response.buildClosingReportPreviewServerMessage(),
        )
    }
    // The top-level state also shows the preview message, clearing the active item and any error.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        activeItemKey = "",
        message = response.buildClosingReportPreviewServerMessage(),
        error = null,
    )
}
