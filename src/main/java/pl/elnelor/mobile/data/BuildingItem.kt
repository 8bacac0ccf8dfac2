/*
 * Pairs one building's string fields with its nested BuildingRegistryData record.
 */
package pl.elnelor.mobile.data

/**
 * Only managerContactEmail and emergencyBillingMode default to empty; every other field must be
 * passed.
 */
data class BuildingItem(
    val id: String,
    val lp: String,
    val address: String,
    val manager: String,
    val managerContactEmail: String = "",
    val branch: String,
    val customName: String,
    val emergencyOperator: String,
    val emergencyBillingMode: String = "",
    val notes: String,
    val registry: BuildingRegistryData,
)
