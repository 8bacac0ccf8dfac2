/*
 * Saves phone numbers for one apartment at a building address in the local database, then merges
 * the result into the create-order form. The database call runs on the caller's context, and any
 * exception it throws becomes a failure. Both outcomes switch to the main dispatcher before
 * writing Compose state. On success the create-order state is updated and saved as a draft, the
 * contact dialog is reset and closed, and a toast is shown.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun saveCreateOrderBuildingContact(
    repository: LocalDatabaseRepository,
    address: String,
    snapshot: CreateOrderBuildingContactState,
    currentUser: DemoUser,
    formDraftStore: FormDraftStore,
    showCreateOrderBuildingContactDialog: MutableState<Boolean>,
    createOrderBuildingContactState: MutableState<CreateOrderBuildingContactState>,
    createOrderState: MutableState<CreateOrderState>,
    context: Context,
) {
    repository.runCatching {
        saveBuildingContactsForAddress(
            address = address,
            localNumber = snapshot.localNumber,
            phoneNumbers = snapshot.phoneNumber,
            createdByName = currentUser.displayName,
            createdByRole = currentUser.role.label,
        )
    }.onSuccess { contactCount ->
        withContext(Dispatchers.Main) {
            val currentSnapshot = snapshot
            // Values are trimmed once so the address, the contact list and both messages use the
            // same text; for example " 12 " becomes "12".
            val normalizedPhone = currentSnapshot.phoneNumber.trim()
            val normalizedLocal = currentSnapshot.localNumber.trim()
            val existingCreateOrder = createOrderState.value
            createOrderState.value = existingCreateOrder.copy(
                address = buildCreateOrderAddress(
                    street = existingCreateOrder.street,
                    buildingNumber = existingCreateOrder.buildingNumber,
                    localNumber = existingCreateOrder.localNumber.ifBlank { normalizedLocal },
                    fallbackAddress = existingCreateOrder.address,
                ),
                localNumber = existingCreateOrder.localNumber.ifBlank { normalizedLocal },
                contactPhone = mergeContactPhones(existingCreateOrder.contactPhone, normalizedPhone),
                localContacts = upsertCreateOrderLocalContact(
                    contacts = existingCreateOrder.localContacts,
                    localNumber = normalizedLocal,
                    phoneNumber = normalizedPhone,
                ),
                message = "Dodano telefon do lokalu ${normalizedLocal}",
                error = null,
            )
            // The draft is saved from the value just written, so the stored draft includes the
            // merged phone and contact.
            formDraftStore.saveCreateOrder(createOrderState.value)
            formDraftStore.clearCreateOrderBuildingContact()
            // The dialog state is replaced rather than copied, which clears its fields while
            // keeping a message with the count returned by the repository.
            createOrderBuildingContactState.value = CreateOrderBuildingContactState(
                message = "Dodano $contactCount numer(y) do lokalu ${normalizedLocal}",
            )
            showCreateOrderBuildingContactDialog.value = false
            Toast.makeText(context, "Dodano telefon do lokalu", Toast.LENGTH_SHORT).show()
        }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            // The dialog stays open with the submitted values and saving reset, so the user can
            // retry.
            createOrderBuildingContactState.value = snapshot.copy(
                saving = false,
                error = throwable.message ?: "Nie udało się zapisać telefonu",
            )
        }
    }
}
