/*
 * Immutable screen state for completed orders: a loading flag, the item list and an optional
 * error.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.CompletedOrderItem

data class CompletedOrdersUiState(
    val loading: Boolean = false,
    val items: List<CompletedOrderItem> = emptyList(),
    val error: String? = null
)
