/*
 * Applies a successful note save: drops the stored note draft, installs the reloaded note list,
 * resets the modify selection and CO season fields, and closes the notes dialog.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BuildingIssueNoteItem
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

internal fun applyBuildingIssueNotesSaved(
    currentUser: DemoUser,
    formDraftStore: FormDraftStore,
    updatedNotes: List<BuildingIssueNoteItem>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    showBuildingIssueNotes: MutableState<Boolean>
) {
    // The confirmation text depends on this: roles that AccessMatrix allows EDIT_ASSIGNMENT get a
    // plain saved message, and all others are told the note awaits administrator approval.
    val canApproveCo = AccessMatrix.can(currentUser.role, Feature.EDIT_ASSIGNMENT)
    formDraftStore.clearBuildingIssueNotes()
    buildingIssueNotesState.value = buildingIssueNotesState.value.copy(
        isSaving = false,
        isLoading = false,
        notes = updatedNotes,
        selectedForModifyFileName = null,
        selectedForModifyText = "",
        coSeasonStatus = BuildingCoSeasonStatus.NIEUSTALONY,
        coSeasonDate = "",
        statusMessage = if (canApproveCo) {
            "Uwaga zapisana."
        } else {
            "Uwaga zapisana i przekazana do zatwierdzenia administratora."
        },
        errorMessage = null
    )
    showBuildingIssueNotes.value = false
}
