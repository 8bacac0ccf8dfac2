/*
 * Holds one building issue note as plain strings; the three coSeason fields default to empty, so
 * callers may omit them.
 */
package pl.elnelor.mobile.data

/**
 * As a data class, equal field values compare equal.
 */
data class BuildingIssueNotePayload(
    val orderId: String,
    val buildingAddress: String,
    val issueType: String,
    val noteText: String,
    val submittedBy: String,
    val submittedRole: String,
    val appVersion: String,
    val noteMode: String,
    val modifyTargetFileName: String,
    val coSeasonStatus: String = "",
    val coSeasonChangedAt: String = "",
    val coSeasonChangedBy: String = "",
)
