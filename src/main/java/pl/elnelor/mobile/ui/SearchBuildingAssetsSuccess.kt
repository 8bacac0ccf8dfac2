/*
 * Sets the building-asset search state after a successful search, holding the response under the
 * search-results label.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.BuildingAssetsResponse

internal fun searchBuildingAssetsSuccess(
    response: BuildingAssetsResponse,
    buildingAssetsState: MutableState<BuildingAssetsState>,
) {
    // The state is built new, not copied, so any earlier error is dropped.
    buildingAssetsState.value = BuildingAssetsState(
        hasSearched = true,
        contextLabel = "Wyniki wyszukiwania",
        response = response,
    )
}
