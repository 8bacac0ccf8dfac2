package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.FeedbackItem

internal suspend fun sendFeedbackChatSuccess(
    formDraftStore: FormDraftStore,
    refreshed: List<FeedbackItem>,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    formDraftStore.clearFeedbackChat()
    // Items are shown newest first by savedAt; the draft text and attachment are emptied once
    // sent.
    feedbackChatState.value = feedbackChatState.value.copy(
        isSaving = false,
        isEditing = false,
        items = refreshed.sortedByDescending { it.savedAt },
        draftText = "",
        attachment = null,
        statusMessage = "Wiadomość wysłana",
        errorMessage = null
    )
}
