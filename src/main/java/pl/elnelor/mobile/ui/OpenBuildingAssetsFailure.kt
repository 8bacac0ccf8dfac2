/*
 * Replaces the building-assets state with a visible, non-loading panel for the given address and
 * order, showing a friendly message derived from the throwable.
 */
package pl.elnelor.mobile.ui

internal fun openBuildingAssetsFailure(
    address: String,
    orderId: String,
    throwable: Throwable,
    buildingAssetsState: androidx.compose.runtime.MutableState<BuildingAssetsState>
) {
    buildingAssetsState.value = BuildingAssetsState(
        visible = true,
        loading = false,
        address = address,
        orderId = orderId,
        error = friendlyBuildingAssetsError(throwable),
    )
}
