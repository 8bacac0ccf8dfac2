/*
 * Sets the building-asset search state after a failed search, marking it searched and holding a
 * friendly error.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun searchBuildingAssetsFailure(
    throwable: Throwable,
    buildingAssetsState: MutableState<BuildingAssetsState>,
) {
    // The state is built new, not copied, so earlier results are dropped.
    buildingAssetsState.value = BuildingAssetsState(
        hasSearched = true,
        contextLabel = "Wyniki wyszukiwania",
        error = friendlyBuildingAssetsError(throwable),
    )
}
