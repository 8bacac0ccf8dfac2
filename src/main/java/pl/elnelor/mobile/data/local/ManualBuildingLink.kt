/*
 * Links a building to its manager and emergency settings; managerId may be null.
 */
package pl.elnelor.mobile.data.local

data class ManualBuildingLink(
    val buildingId: String,
    val managerId: String?,
    val managerName: String,
    val emergencyOperator: String,
    val emergencyBillingMode: String,
    val requiresManagerCompletion: Boolean,
)
