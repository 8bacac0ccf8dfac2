/*
 * Applies the result of a manual order save to the UI. It sets the create-order form's status
 * message and error text from the sync state, reloads the visible lists without forcing, and shows
 * a toast. Only a server-confirmed save closes the form. The other states leave the dialogs,
 * drafts and selections in place. On confirmation it waits briefly, then clears both stored
 * drafts, hides both dialogs, resets both form states, switches to the open orders screen and
 * drops every selection.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.ManualOrderSaveResult
import pl.elnelor.mobile.data.local.ManualOrderSyncState

internal suspend fun onManualOrderSaved(
    result: ManualOrderSaveResult,
    context: Context,
    formDraftStore: FormDraftStore,
    createOrderState: MutableState<CreateOrderState>,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
    showCreateOrderDialog: MutableState<Boolean>,
    showCreateOrderBuildingContactDialog: MutableState<Boolean>,
    createOrderBuildingContactState: MutableState<CreateOrderBuildingContactState>,
    selectedBuilding: MutableState<BuildingItem?>,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    selectedCompletedOrderId: MutableState<String?>,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    selectedReviewItem: MutableState<ReviewItem?>,
) {
    // Computed once and reused for the toast length and the early return, so both follow the same
    // test.
    val serverConfirmed = result.syncState == ManualOrderSyncState.SERVER
    createOrderState.value = createOrderState.value.copy(
        storageState = result.syncState.toCreateOrderStorageState(),
        saving = false,
        message = when (result.syncState) {
            ManualOrderSyncState.SERVER -> "Zlecenie zapisane i potwierdzone przez serwer."
            ManualOrderSyncState.LOCAL -> "Zlecenie zapisane lokalnie. Czeka na serwer. Formularz zostaje otwarty do czasu potwierdzenia."
            ManualOrderSyncState.SENDING -> "Zlecenie zapisane lokalnie. Wysylanie trwa. Formularz zostaje otwarty do czasu potwierdzenia."
            // A null or blank server error falls back to the generic text, so the user never sees
            // an empty reason after the colon.
            ManualOrderSyncState.ERROR -> result.errorMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { "Serwer nie potwierdzil zapisu: $it" }
                ?: "Serwer jeszcze nie potwierdzil zapisu. Formularz zostaje otwarty."
        },
        error = when (result.syncState) {
            ManualOrderSyncState.SERVER -> null
            ManualOrderSyncState.LOCAL,
            ManualOrderSyncState.SENDING -> "Nie zamykam formularza, dopoki serwer nie potwierdzi zlecenia."
            ManualOrderSyncState.ERROR -> result.errorMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { "Nie zamykam formularza, bo serwer nie potwierdzil zapisu: $it" }
                ?: "Nie zamykam formularza, bo serwer nie potwierdzil zapisu."
        },
    )
    // Runs before the early return, so the lists refresh even when the server has not confirmed
    // the save.
    reloadVisibleData(
        buildingsViewModel = buildingsViewModel,
        openOrdersViewModel = openOrdersViewModel,
        completedOrdersViewModel = completedOrdersViewModel,
        reviewItemsViewModel = reviewItemsViewModel,
        selectedScreen = selectedScreen,
        force = false,
    )
    // Unconfirmed outcomes get the long duration and confirmed ones the short one.
    Toast.makeText(
        context,
        when (result.syncState) {
            ManualOrderSyncState.SERVER -> "Dodano zlecenie i zaladowano na serwer"
            ManualOrderSyncState.LOCAL -> "Brak potwierdzenia serwera. Formularz zostaje otwarty"
            ManualOrderSyncState.SENDING -> "Wysylanie trwa. Formularz zostaje otwarty"
            ManualOrderSyncState.ERROR -> result.errorMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { "Serwer nie potwierdzil: $it" }
                ?: "Serwer nie potwierdzil zapisu"
        },
        if (serverConfirmed) Toast.LENGTH_SHORT else Toast.LENGTH_LONG,
    ).show()
    // LOCAL, SENDING and ERROR stop here, leaving drafts, dialogs and selections untouched.
    if (!serverConfirmed) return
    // Pauses 1400 ms so the success message and toast are visible before the form is reset. As a
    // suspending call, it is cancelled along with the caller's scope, and the reset below is then
    // skipped.
    delay(1400)
    formDraftStore.clearCreateOrder()
    formDraftStore.clearCreateOrderBuildingContact()
    showCreateOrderDialog.value = false
    showCreateOrderBuildingContactDialog.value = false
    createOrderState.value = CreateOrderState()
    createOrderBuildingContactState.value = CreateOrderBuildingContactState()
    selectedScreen.value = HomeScreen.OPEN_ORDERS
    selectedBuilding.value = null
    selectedOpenOrderId.value = null
    selectedOpenOrder.value = null
    selectedCompletedOrderId.value = null
    selectedCompletedOrder.value = null
    selectedReviewItem.value = null
}
