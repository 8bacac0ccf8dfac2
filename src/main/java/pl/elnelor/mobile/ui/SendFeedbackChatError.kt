/*
 * Clears the chat's busy flags and any success message, then shows the throwable's message or a
 * fixed Polish text when that message is null.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal suspend fun sendFeedbackChatError(
    throwable: Throwable,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    feedbackChatState.value = feedbackChatState.value.copy(
        sending = false,
        loading = false,
        message = null,
        error = throwable.message ?: "Nie udało się wysłać wiadomości"
    )
}
