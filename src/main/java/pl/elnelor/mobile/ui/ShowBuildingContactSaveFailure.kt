/*
 * Ends a failed contact save: restores the snapshot with saving turned off and the exception
 * message, or a fallback, as error.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showBuildingContactSaveFailure(
    snapshot: BuildingContactsState,
    throwable: Throwable,
    buildingContactsState: MutableState<BuildingContactsState>,
) {
    buildingContactsState.value = snapshot.copy(
        isSaving = false,
        errorMessage = throwable.message ?: "Nie udało się zapisać telefonu",
    )
}
