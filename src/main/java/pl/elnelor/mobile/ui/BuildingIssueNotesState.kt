/*
 * State for building issue notes: the loaded notes, a draft note with its issue type and CO season
 * fields, a note chosen for modification, and messages.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingIssueNoteItem

/**
 * Defaults are empty and idle, with issue type INNE, season status NIEUSTALONY and nothing
 * selected.
 */
internal data class BuildingIssueNotesState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val notes: List<BuildingIssueNoteItem> = emptyList(),
    val issueType: BuildingIssueType = BuildingIssueType.INNE,
    val noteText: String = "",
    val coSeasonStatus: BuildingCoSeasonStatus = BuildingCoSeasonStatus.NIEUSTALONY,
    val coSeasonDate: String = "",
    val selectedForModifyFileName: String? = null,
    val selectedForModifyText: String = "",
    val statusMessage: String? = null,
    val errorMessage: String? = null
)
