/*
 * Ends feedback loading and stores the items newest first by savedAt, leaving other chat state
 * unchanged.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

import pl.elnelor.mobile.data.FeedbackItem

internal fun refreshFeedbackSorted(
    items: List<FeedbackItem>,
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    feedbackChatState.value = feedbackChatState.value.copy(
        loading = false,
        items = items.sortedByDescending { it.savedAt },
    )
}
