/*
 * After a failed load, marks the issue-notes and contacts states as no longer loading. It puts the
 * exception message, or each state's own fallback text, into each one.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showBuildingIssueNotesAndContactsFailure(
    throwable: Throwable,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingContactsState: MutableState<BuildingContactsState>,
) {
    // Each copy starts from the current value, so fields other than these two stay as they are.
    val issueNotes = buildingIssueNotesState.value
    buildingIssueNotesState.value = issueNotes.copy(
        isLoading = false,
        statusMessage = throwable.message ?: "Nie udało się pobrać uwag do budynku",
    )
    val contacts = buildingContactsState.value
    buildingContactsState.value = contacts.copy(
        isLoading = false,
        errorMessage = throwable.message ?: "Nie udało się pobrać telefonów do lokali",
    )
}
