/*
 * Holds one immutable asset record for a building address key, with its access, contact,
 * visibility and status details and the document and message it came from.
 */
package pl.elnelor.mobile.data

/**
 * As a data class, two items with equal fields compare and hash equal; every property is a
 * non-nullable String, including the date and page fields.
 */
data class BuildingAssetItem(
    val assetId: String,
    val buildingAddressKey: String,
    val addressDisplay: String,
    val assetType: String,
    val title: String,
    val description: String,
    val accessType: String,
    val accessValue: String,
    val keyInfo: String,
    val contactName: String,
    val contactPhone: String,
    val locationHint: String,
    val visibilityScope: String,
    val status: String,
    val sourceDocument: String,
    val sourcePage: String,
    val sourceDate: String,
    val senderEmail: String,
    val senderName: String,
    val subject: String,
    val thunderbirdId: String,
    val folder: String,
    val updatedAt: String
)
