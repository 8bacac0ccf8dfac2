/*
 * Replaces the building-assets state with a visible, non-loading panel holding the fetched
 * response; fields not passed, such as error, keep constructor defaults.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingAssetsResponse

internal fun openBuildingAssetsSuccess(
    address: String,
    orderId: String,
    response: BuildingAssetsResponse,
    buildingAssetsState: androidx.compose.runtime.MutableState<BuildingAssetsState>
) {
    buildingAssetsState.value = BuildingAssetsState(
        visible = true,
        loading = false,
        address = address,
        orderId = orderId,
        response = response,
    )
}
