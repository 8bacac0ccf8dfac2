/*
 * Bundles one address with its issue notes, latest order id and save time.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingIssueNoteItem

internal data class BuildingIssueReviewGroup(
    val address: String,
    val latestOrderId: String,
    val latestSavedAt: String,
    val items: List<BuildingIssueNoteItem>
)
