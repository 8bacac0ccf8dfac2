package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingIssueNoteItem

/** An unknown code is shown as it came. */
internal fun renderIssueTypeLabel(rawIssueType: String): String =
    buildingIssueTypeFromRaw(rawIssueType)?.label ?: rawIssueType

internal fun renderApprovalStatusLabel(rawApprovalStatus: String): String =
    when (rawApprovalStatus.trim().uppercase()) {
        "PENDING" -> "Oczekuje na zatwierdzenie"
        "APPROVED" -> "Zatwierdzona"
        "REJECTED" -> "Odrzucona"
        else -> rawApprovalStatus
    }

internal fun renderBuildingIssueNoteText(note: BuildingIssueNoteItem): String = note.noteText.trim()

/**
 * The CO season register a note carries; null for a note of another type or one that names no
 * known season status.
 */
internal fun parseBuildingCoRegistry(note: BuildingIssueNoteItem): BuildingCoRegistryEntry? {
    if (buildingIssueTypeFromRaw(note.issueType) != BuildingIssueType.CO) return null
    val status = buildingCoSeasonStatusFromRaw(note.coSeasonStatus) ?: return null
    return BuildingCoRegistryEntry(
        status = status,
        changedAt = note.coSeasonChangedAt,
        changedBy = note.coSeasonChangedBy,
        details = renderBuildingIssueNoteText(note)
    )
}

/**
 * The note text to send. Only a CO entry may go without text, since its register fields travel
 * apart from it; any other note without text is refused before anything is sent. The author is
 * not written into the text: it travels as submittedBy.
 */
internal fun buildBuildingIssueNoteBody(state: BuildingIssueNotesState, authorName: String): String {
    val text = state.noteText.trim()
    require(text.isNotBlank() || state.issueType == BuildingIssueType.CO) {
        "Wpisz treść uwagi do budynku"
    }
    return text
}

/** Notes still waiting for the administrator's decision, in the order given. */
internal fun extractPendingBuildingIssueNotes(notes: List<BuildingIssueNoteItem>): List<BuildingIssueNoteItem> =
    notes.filter { it.approvalStatus.equals("PENDING", ignoreCase = true) }
