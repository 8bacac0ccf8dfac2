/*
 * Groups an action with its author, role and comment for one note file.
 */
package pl.elnelor.mobile.data

data class BuildingIssueNoteActionPayload(
    val fileName: String,
    val action: String,
    val decidedBy: String,
    val decidedRole: String,
    val comment: String
)
