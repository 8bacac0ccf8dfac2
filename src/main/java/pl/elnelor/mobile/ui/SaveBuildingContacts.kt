/*
 * Saves the phone numbers typed for a local number at the current order's address to the local
 * database, tagged with the current user's display name and role label. On success it reloads that
 * address's contacts and applies them with the saved count. On failure it restores the snapshot
 * with an error. Both outcomes write state on the main dispatcher.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun saveBuildingContacts(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: OpenOrderItem,
    snapshot: BuildingContactsState,
    currentUser: DemoUser,
    formDraftStore: FormDraftStore,
    buildingContactsState: MutableState<BuildingContactsState>,
) {
    runCatching {
        // The raw phoneNumber text goes in as phoneNumbers, and the returned count becomes
        // savedCount for the status message.
        localDatabaseRepository.saveBuildingContactsForAddress(
            address = currentOrder.address,
            localNumber = snapshot.localNumber,
            phoneNumbers = snapshot.phoneNumber,
            createdByName = currentUser.displayName,
            createdByRole = currentUser.role.label,
        )
    }.onSuccess { savedCount ->
        val refreshed = localDatabaseRepository.getBuildingContactsForAddress(currentOrder.address)
        withContext(Dispatchers.Main) {
            applySavedBuildingContacts(
                formDraftStore = formDraftStore,
                snapshot = snapshot,
                refreshed = refreshed,
                savedCount = savedCount,
                buildingContactsState = buildingContactsState,
            )
        }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            showBuildingContactSaveFailure(
                snapshot = snapshot,
                throwable = throwable,
                buildingContactsState = buildingContactsState,
            )
        }
    }
}
