/*
 * Timeline screen state, where empty strings, not nulls, mean no busy item, preview status or
 * error.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.OrderCorrespondenceTimelineItem

data class OrderCorrespondenceTimelineUiState(
    val loading: Boolean = false,
    val busyItemKey: String = "",
    val items: List<OrderCorrespondenceTimelineItem> = emptyList(),
    val previewStatus: String = "",
    val error: String = "",
)
