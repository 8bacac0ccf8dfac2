package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

private fun showFeedbackChatItemsError(
    throwable: Throwable,
    state: MutableState<FeedbackChatState>,
) {
    // The copy keeps the existing items, so the loaded chat stays beside the error.
    state.value = state.value.copy(
        isLoading = false,
        errorMessage = throwable.message ?: "Nie udało się odświeżyć czatu uwag",
    )
}
