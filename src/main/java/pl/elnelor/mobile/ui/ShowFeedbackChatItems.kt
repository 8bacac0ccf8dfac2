package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.FeedbackItem

private fun showFeedbackChatItems(
    items: List<FeedbackItem>,
    state: MutableState<FeedbackChatState>,
) {
    // The copy keeps other fields, and clearing errorMessage hides an earlier refresh failure.
    state.value = state.value.copy(
        isLoading = false,
        items = items.sortedByDescending { it.savedAt },
        errorMessage = null,
    )
}
