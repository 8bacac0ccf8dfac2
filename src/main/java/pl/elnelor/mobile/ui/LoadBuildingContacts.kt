/*
 * Looks up contacts for the order's address in the local database and publishes either the
 * contacts or an error into the shared state. The lookup runs on the caller's dispatcher, and
 * state is written only on the main dispatcher.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun loadBuildingContacts(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: OpenOrderItem,
    buildingContactsState: MutableState<BuildingContactsState>
) {
    // runCatching turns any exception from the lookup into the failure branch rather than letting
    // it propagate.
    val result = runCatching { localDatabaseRepository.getBuildingContactsForAddress(currentOrder.address) }
    // Success and failure are each handed to the main thread separately
    result.onSuccess { contacts ->
        withContext(Dispatchers.Main) {
            setBuildingContacts(contacts, buildingContactsState)
        }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            // The failure branch changes state the same way buildingContactsErrorUpdate does.
            buildingContactsState.value = buildingContactsState.value.copy(
                isLoading = false,
                errorMessage = throwable.message ?: "Nie udało się pobrać telefonów do lokali"
            )
        }
    }
}
