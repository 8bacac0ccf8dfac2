package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

private fun previewCorrespondencePdfFailure(
    throwable: Throwable,
    correspondenceTimelineState: MutableState<OrderCorrespondenceTimelineUiState>,
) {
    // Same reset as a failed verification: entry id and info cleared, error set.
    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
        pdfPreviewEntryId = "",
        errorMessage = throwable.message ?: "Nie udało się przygotować preview PDF",
        infoMessage = "",
    )
}
