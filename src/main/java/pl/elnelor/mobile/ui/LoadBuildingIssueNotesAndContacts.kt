/*
 * Loads issue notes for the current order's address from the backend and that address's saved
 * contacts from the local database. It then applies both to UI state on the main dispatcher, or
 * marks both states as failed.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun loadBuildingIssueNotesAndContacts(
    backendRepository: BackendRepository,
    currentOrder: OpenOrderItem,
    localDatabaseRepository: LocalDatabaseRepository,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingContactsState: MutableState<BuildingContactsState>,
) {
    // If either fetch throws, the whole load takes the failure path, so notes and contacts are
    // applied together or not at all.
    runCatching {
        val notes = backendRepository.getBuildingIssueNotes(currentOrder.address)
        val contacts = localDatabaseRepository.getBuildingContactsForAddress(
            address = currentOrder.address,
        )
        notes to contacts
    }.onSuccess { (notes, contacts) ->
        withContext(Dispatchers.Main) {
            // Only the state writes are moved to Dispatchers.Main; both fetches run on the
            // caller's dispatcher.
            applyBuildingIssueNotesAndContacts(
                notes = notes,
                contacts = contacts,
                buildingIssueNotesState = buildingIssueNotesState,
                buildingContactsState = buildingContactsState,
            )
        }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            showBuildingIssueNotesAndContactsFailure(
                throwable = throwable,
                buildingIssueNotesState = buildingIssueNotesState,
                buildingContactsState = buildingContactsState,
            )
        }
    }
}
