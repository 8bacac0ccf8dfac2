/*
 * Groups building asset items under a title with an integer order value.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingAssetItem

internal data class BuildingAssetGroup(
    val title: String,
    val order: Int,
    val items: List<BuildingAssetItem>,
)
