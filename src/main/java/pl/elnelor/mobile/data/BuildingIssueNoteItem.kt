/*
 * Immutable value for a saved issue note, with its submitter, mode and approval state.
 */
package pl.elnelor.mobile.data

/**
 * Only the three coSeason fields default to empty strings; every other field must be given.
 */
data class BuildingIssueNoteItem(
    val fileName: String,
    val savedAt: String,
    val orderId: String,
    val buildingAddress: String,
    val issueType: String,
    val noteText: String,
    val submittedBy: String,
    val submittedRole: String,
    val noteMode: String,
    val modifyTargetFileName: String,
    val approvalStatus: String,
    val coSeasonStatus: String = "",
    val coSeasonChangedAt: String = "",
    val coSeasonChangedBy: String = ""
)
