/*
 * Groups one building key's asset items with access mode, ttlSeconds and search fields, which
 * default to empty, zero and false.
 */
package pl.elnelor.mobile.data

data class BuildingAssetsResponse(
    val buildingAddressKey: String,
    val accessMode: String,
    val ttlSeconds: Int,
    val searchQuery: String = "",
    val totalMatches: Int = 0,
    val truncated: Boolean = false,
    val items: List<BuildingAssetItem>
)
