package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingIssueNoteItem

/**
 * Defaults mean idle and empty; pendingBuildingIssues is held apart from buildingIssues, and null message or error means
 * nothing to show.
 */
internal data class BuildingIssueReviewState(
    val isLoading: Boolean = false,
    val saving: Boolean = false,
    val buildingIssues: List<BuildingIssueNoteItem> = emptyList(),
    val pendingBuildingIssues: List<BuildingIssueNoteItem> = emptyList(),
    val comment: String = "",
    val message: String? = null,
    val reviewError: String? = null
)
