/*
 * After a message is sent, clears the stored chat draft and resets the input and attachment. It
 * then shows the refreshed items newest first, with a success notice and no error.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.FeedbackItem

internal suspend fun sendFeedbackChatSuccess(
    formDraftStore: FormDraftStore,
    refreshed: List<FeedbackItem>,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    formDraftStore.clearFeedbackChat()
    feedbackChatState.value = feedbackChatState.value.copy(
        sending = false,
        loading = false,
        items = refreshed.sortedByDescending { it.savedAt },
        inputText = "",
        selectedAttachment = null,
        message = "Wiadomość wysłana",
        error = null
    )
}
