/*
 * Immutable state for a building assets lookup: visibility, loading flag, queried address and
 * order id, and either a response or an error message.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingAssetsResponse

data class BuildingAssetsState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val address: String = "",
    val orderId: String = "",
    val response: BuildingAssetsResponse? = null,
    val error: String? = null,
    val hasSearched: Boolean = false,
    val contextLabel: String = ""
)
