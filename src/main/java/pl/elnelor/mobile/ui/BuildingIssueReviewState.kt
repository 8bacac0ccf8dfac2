package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingIssueNoteItem

/**
 * Defaults mean idle and empty; items is held apart from allItems, and null message or error means
 * nothing to show.
 */
internal data class BuildingIssueReviewState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val allItems: List<BuildingIssueNoteItem> = emptyList(),
    val items: List<BuildingIssueNoteItem> = emptyList(),
    val comment: String = "",
    val message: String? = null,
    val error: String? = null
)
