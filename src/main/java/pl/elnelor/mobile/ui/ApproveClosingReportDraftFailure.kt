package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

private fun approveClosingReportDraftFailure(
    throwable: Throwable,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // A null exception message falls back to fixed text. Any earlier resend error is cleared.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        resendError = "",
        approvalError = throwable.message ?: "Nie udało się zatwierdzić raportu AI.",
    )
}
