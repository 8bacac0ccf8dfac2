package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun approveClosingReportDraftFailure(
    throwable: Throwable,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // A null exception message falls back to fixed text. The active item is cleared.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        activeItemKey = "",
        error = throwable.message ?: "Nie udało się zatwierdzić raportu AI.",
    )
}
