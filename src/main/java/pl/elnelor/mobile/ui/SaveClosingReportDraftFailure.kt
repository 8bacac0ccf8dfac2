package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun saveClosingReportDraftFailure(
    throwable: Throwable,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // A null exception message falls back to fixed text; message is kept.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        activeItemKey = "",
        error = throwable.message ?: "Nie udało się zapisać nowej wersji szkicu raportu.",
    )
}
