package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.FeedbackItem

internal fun showFeedbackChatItems(
    items: List<FeedbackItem>,
    state: MutableState<FeedbackChatState>,
) {
    // The copy keeps other fields, and clearing error hides an earlier refresh failure.
    state.value = state.value.copy(
        loading = false,
        items = items.sortedByDescending { it.savedAt },
        error = null,
    )
}
