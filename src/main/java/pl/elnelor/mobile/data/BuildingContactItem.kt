/*
 * Carries one building contact record as an immutable value.
 */
package pl.elnelor.mobile.data

/**
 * Only id is required; the other fields default to empty strings.
 */
data class BuildingContactItem(
    val id: String,
    val buildingId: String = "",
    val address: String = "",
    val street: String = "",
    val buildingNumber: String = "",
    val localNumber: String = "",
    val phoneNumber: String = "",
    val createdAt: String = "",
    val createdBy: String = "",
    val createdByRole: String = ""
)
