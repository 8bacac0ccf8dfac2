/*
 * Replaces the approval feedback list with the given items, sorted newest savedAt first.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.FeedbackItem

internal fun showApprovalFeedbackItems(
    items: List<FeedbackItem>,
    state: MutableState<List<FeedbackItem>>,
) {
    state.value = items.sortedByDescending { it.savedAt }
}
