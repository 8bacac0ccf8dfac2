package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun saveClosingReportDraftFailure(
    throwable: Throwable,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // A null exception message falls back to fixed text; serverMessage is kept.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        pendingMessage = "",
        errorMessage = throwable.message ?: "Nie udało się zapisać nowej wersji szkicu raportu.",
    )
}
