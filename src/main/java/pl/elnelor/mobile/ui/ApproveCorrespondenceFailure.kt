package pl.elnelor.mobile.ui

internal fun approveCorrespondenceFailure(
    throwable: Throwable,
    correspondenceTimelineState: androidx.compose.runtime.MutableState<OrderCorrespondenceTimelineUiState>
) {
    // Failure still clears the busy item; a throwable without a message gets the fixed text.
    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
        busyItemKey = "",
        error = throwable.message ?: "Nie udało się zatwierdzić treści",
    )
}
