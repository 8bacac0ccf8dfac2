package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun previewClosingReportPdfFailure(
    throwable: Throwable,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // The active item is cleared so only the error shows; a missing exception message gets fixed text.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        activeItemKey = "",
        error = throwable.message
            ?: "Nie udało się przygotować podglądu PDF raportu.",
    )
}
