/*
 * Review items list state: loading flag, loaded items, optional error text.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.ReviewItem

data class ReviewItemsUiState(
    val loading: Boolean = false,
    val items: List<ReviewItem> = emptyList(),
    val error: String? = null,
)
