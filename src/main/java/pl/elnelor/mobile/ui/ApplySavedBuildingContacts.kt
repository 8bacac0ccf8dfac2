/*
 * Handles a successful contact save: it clears the stored building-contact draft, then writes the
 * state with the refreshed list, empty input fields, no error and a status message.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.BuildingContactItem

internal fun applySavedBuildingContacts(
    formDraftStore: FormDraftStore,
    snapshot: BuildingContactsState,
    refreshed: List<BuildingContactItem>,
    savedCount: Int,
    buildingContactsState: MutableState<BuildingContactsState>,
) {
    formDraftStore.clearBuildingContacts()
    // The copy is built from the snapshot, not the current value, so anything changed during the
    // save is replaced; the local number is trimmed for the message.
    buildingContactsState.value = snapshot.copy(
        isSaving = false,
        phoneNumber = "",
        contacts = refreshed,
        localNumber = "",
        errorMessage = null,
        statusMessage = "Dodano $savedCount numer(y) dla lokalu ${snapshot.localNumber.trim()}",
    )
}
