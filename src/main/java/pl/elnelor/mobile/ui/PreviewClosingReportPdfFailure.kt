package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

private fun previewClosingReportPdfFailure(
    throwable: Throwable,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // Status is cleared so only the error shows; a missing exception message gets fixed text.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        statusMessage = "",
        closingReportPreviewError = throwable.message
            ?: "Nie udało się przygotować podglądu PDF raportu.",
    )
}
