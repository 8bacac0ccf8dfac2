package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun sendCorrespondenceGuardedFailure(
    throwable: Throwable,
    correspondenceTimelineState: MutableState<OrderCorrespondenceTimelineUiState>,
) {
    // The busy item is cleared even on failure. A null exception message falls back to fixed text.
    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
        busyItemKey = "",
        error = throwable.message ?: "Nie udało się wysłać zatwierdzonego raportu",
    )
}
