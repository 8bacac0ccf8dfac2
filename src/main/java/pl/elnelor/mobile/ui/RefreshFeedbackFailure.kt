/*
 * Ends the feedback chat's loading state and records the failure message, or fixed text when the
 * exception has none.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun refreshFeedbackFailure(
    throwable: Throwable,
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    feedbackChatState.value = feedbackChatState.value.copy(
        loading = false,
        error = throwable.message ?: "Nie udało się odświeżyć czatu uwag",
    )
}
