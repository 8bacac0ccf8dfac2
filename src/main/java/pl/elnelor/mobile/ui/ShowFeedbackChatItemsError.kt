/*
 * Stops loading and sets the chat error, with fixed text when the message is null, while keeping
 * the current items.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showFeedbackChatItemsError(
    throwable: Throwable,
    state: MutableState<FeedbackChatState>,
) {
    state.value = state.value.copy(
        loading = false,
        error = throwable.message ?: "Nie udało się odświeżyć czatu uwag",
    )
}
