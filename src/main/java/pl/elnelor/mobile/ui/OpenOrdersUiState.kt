/*
 * Open-orders screen state; defaults mean not loading, no items, no error.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.OpenOrderItem

data class OpenOrdersUiState(
    val loading: Boolean = false,
    val items: List<OpenOrderItem> = emptyList(),
    val error: String? = null
)
