/*
 * Records a failed note save in the shared state by clearing busy flags and status, showing the
 * exception message or a fixed Polish fallback.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun applyBuildingIssueNotesSaveError(
    throwable: Throwable,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>
) {
    buildingIssueNotesState.value = buildingIssueNotesState.value.copy(
        isSaving = false,
        isLoading = false,
        statusMessage = null,
        errorMessage = throwable.message ?: "Nie udało się zapisać uwagi do budynku"
    )
}
