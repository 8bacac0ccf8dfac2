/*
 * Immutable record of one CO season status change, with when, by whom and details.
 */
package pl.elnelor.mobile.ui

data class BuildingCoRegistryEntry(
    val status: BuildingCoSeasonStatus,
    val changedAt: String,
    val changedBy: String,
    val details: String
)
