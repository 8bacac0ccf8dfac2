package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.BuildingContactItem
import pl.elnelor.mobile.data.BuildingIssueNoteItem

/**
 * Publishes both lists at once and clears the loading flags and earlier errors of both states.
 */
internal fun applyBuildingIssueNotesAndContacts(
    notes: List<BuildingIssueNoteItem>,
    contacts: List<BuildingContactItem>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingContactsState: MutableState<BuildingContactsState>,
) {
    buildingIssueNotesState.value = buildingIssueNotesState.value.copy(
        isLoading = false,
        notes = notes,
        errorMessage = null,
    )
    buildingContactsState.value = buildingContactsState.value.copy(
        isLoading = false,
        contacts = contacts,
        errorMessage = null,
    )
}
