/*
 * Fetches building issue notes from the backend and building contacts from the local database for
 * the order's address. It then publishes both results, or one shared failure, into two Compose
 * states on the main thread.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

private suspend fun loadBuildingNotesAndContacts(
  backendRepository: BackendRepository,
  currentOrder: OpenOrderItem,
  localDatabaseRepository: LocalDatabaseRepository,
  buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
  buildingContactsState: MutableState<BuildingContactsState>
) {
  runCatching {
    // Both lookups run in one block on the caller's dispatcher, notes first. If either throws,
    // both states take the error and no partial result is kept.
    backendRepository.getBuildingIssueNotes(currentOrder.address) to
      localDatabaseRepository.getBuildingContactsForAddress(currentOrder.address)
  }.onSuccess { (notes, localBuildingContacts) ->
    withContext(Dispatchers.Main) {
      // Each state is replaced with a copy so Compose sees a new value; isLoading is cleared on
      // success and failure alike.
      buildingIssueNotesState.value = buildingIssueNotesState.value.copy(
        isLoading = false,
        notes = notes
      )
      buildingContactsState.value = buildingContactsState.value.copy(
        isLoading = false,
        contacts = localBuildingContacts
      )
    }
  }.onFailure { error ->
    withContext(Dispatchers.Main) {
      buildingIssueNotesState.value = buildingIssueNotesState.value.copy(
        isLoading = false,
        errorMessage = error.message ?: "Nie udało się pobrać uwag do budynku"
      )
      buildingContactsState.value = buildingContactsState.value.copy(
        isLoading = false,
        errorMessage = error.message ?: "Nie udało się pobrać telefonów do lokali"
      )
    }
  }
}
