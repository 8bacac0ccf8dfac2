package pl.elnelor.mobile.ui

private fun approveCorrespondenceFailure(
    throwable: Throwable,
    correspondenceTimelineState: androidx.compose.runtime.MutableState<OrderCorrespondenceTimelineUiState>
) {
    // Failure still clears the draft; a throwable without a message gets the fixed text.
    correspondenceTimelineState.value = correspondenceTimelineState.value.copy(
        draft = "",
        errorMessage = throwable.message ?: "Nie udało się zatwierdzić treści",
    )
}
