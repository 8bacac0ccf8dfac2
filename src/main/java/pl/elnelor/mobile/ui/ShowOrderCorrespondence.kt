/*
 * Replaces the timeline state with fresh state holding the timeline's items, so every other field
 * reverts to its constructor default.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OrderCorrespondenceTimeline

internal fun showOrderCorrespondence(
    timeline: OrderCorrespondenceTimeline,
    state: MutableState<OrderCorrespondenceTimelineUiState>,
) {
    state.value = OrderCorrespondenceTimelineUiState(items = timeline.items)
}
