/*
 * Holds a building registry record; only id, managerId and address must be passed, and isActive
 * defaults to true.
 */
package pl.elnelor.mobile.data

data class BuildingRegistryData(
    val id: String,
    val managerId: String,
    val address: String,
    val street: String = "",
    val buildingNumber: String = "",
    val localNumber: String = "",
    val buildingType: String = "",
    val isActive: Boolean = true,
)
