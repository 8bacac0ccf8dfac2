package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

private fun refreshFeedbackFailure(
    throwable: Throwable,
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    // Items are kept, so the previous chat stays visible beside the error.
    feedbackChatState.value = feedbackChatState.value.copy(
        isLoading = false,
        errorMessage = throwable.message ?: "Nie udało się odświeżyć czatu uwag",
    )
}
