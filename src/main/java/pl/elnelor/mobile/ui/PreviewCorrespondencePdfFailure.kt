package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun previewCorrespondencePdfFailure(
    throwable: Throwable,
    correspondenceTimelineState: MutableState<OrderCorrespondenceTimelineUiState>,
) {
    // Same reset as a failed verification: busy item and status cleared, error set.
    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
        busyItemKey = "",
        error = throwable.message ?: "Nie udało się przygotować preview PDF",
        previewStatus = "",
    )
}
