/*
 * Buildings loading flag, list and error text, defaulting to idle, empty and no error.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingItem

data class BuildingsUiState(
    val loading: Boolean = false,
    val buildings: List<BuildingItem> = emptyList(),
    val error: String? = null
)
