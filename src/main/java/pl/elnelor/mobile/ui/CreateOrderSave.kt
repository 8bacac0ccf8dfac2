/*
 * Turns the create-order form snapshot into a manual order in the local repository, then hands the
 * outcome to the UI. The repository call runs in the caller's coroutine context. Only the success
 * and failure handlers are switched to the main dispatcher, because they receive Compose state
 * holders and view models. The two permission flags decide several field values. A user who may
 * create technician orders but not admin orders gets planned price and date sent as empty strings.
 * forwardToManager empties the assigned technician for every role.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

/**
 * Saves a new manual order built from the form snapshot. The result reaches the UI through
 * onManualOrderSaved or onManualOrderSaveFailed, never through this function's return.
 */
internal suspend fun createOrderSave(
    repository: LocalDatabaseRepository,
    resolvedAddress: String,
    snapshot: CreateOrderState,
    relaxedValidation: Boolean,
    currentUser: DemoUser,
    canCreateTechnicianOrder: Boolean,
    canCreateAdminOrder: Boolean,
    backendRepository: BackendRepository,
    syntheticTestMode: Boolean,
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
    // runCatching turns any Throwable from createManualAdminOrder into a call to
    // onManualOrderSaveFailed instead of letting it reach the caller. This includes errors from
    // the backend repository it is given. The assigned technician is chosen in order. If
    // forwardToManager is true, it is empty. Otherwise a technician-only user gets their own
    // display name. Anyone else gets the technician picked in the form. For example, with
    // canCreateTechnicianOrder true and canCreateAdminOrder false, priority becomes NORMALNY and
    // reporter mode WSPOLNOTA, whatever the form held. placeDescription is sent twice, as note and
    // as forwardToManagerNote.
    runCatching {
        // A technician without admin rights gets fixed priority and reporter and no planning data.
        repository.createManualAdminOrder(
            address = resolvedAddress,
            scope = snapshot.category.label,
            description = primaryDescriptionForCreateOrder(snapshot, relaxedValidation),
            note = snapshot.placeDescription,
            reportedBy = reportedByForCreateOrder(
                snapshot = snapshot,
                relaxedValidation = relaxedValidation,
                currentUserLabel = currentUser.displayName,
            ),
            contactPhone = snapshot.contactPhone,
            buildingContactsJson = serializeCreateOrderLocalContacts(snapshot.localContacts),
            priority = if (canCreateTechnicianOrder && !canCreateAdminOrder) CreateOrderPriority.NORMALNY.value else snapshot.priority.value,
            assignedTechnicianName = if (snapshot.forwardToManager) "" else if (canCreateTechnicianOrder && !canCreateAdminOrder) currentUser.displayName else snapshot.assignedTechnician.displayName,
            reporterMode = if (canCreateTechnicianOrder && !canCreateAdminOrder) ReporterMode.WSPOLNOTA.value else snapshot.reporterMode.value,
            plannedPrice = if (canCreateTechnicianOrder && !canCreateAdminOrder) "" else snapshot.plannedPrice,
            plannedDate = if (canCreateTechnicianOrder && !canCreateAdminOrder) "" else snapshot.plannedDate,
            createdByName = currentUser.displayName,
            createdByRole = currentUser.role.label,
            managerName = snapshot.managerName,
            backendRepository = backendRepository,
            forwardToManager = snapshot.forwardToManager,
            forwardToManagerNote = snapshot.placeDescription,
            tsMode = syntheticTestMode,
        )
    }.onSuccess { createdOrder ->
        withContext(Dispatchers.Main) {
            // The created order is passed along with every form, dialog, selection and view model
            // holder, so any reset or navigation after a save can be done there on the main
            // thread.
            onManualOrderSaved(
                result = createdOrder,
                context = context,
                formDraftStore = formDraftStore,
                createOrderState = createOrderState,
                buildingsViewModel = buildingsViewModel,
                openOrdersViewModel = openOrdersViewModel,
                completedOrdersViewModel = completedOrdersViewModel,
                reviewItemsViewModel = reviewItemsViewModel,
                selectedScreen = selectedScreen,
                showCreateOrderDialog = showCreateOrderDialog,
                showCreateOrderBuildingContactDialog = showCreateOrderBuildingContactDialog,
                createOrderBuildingContactState = createOrderBuildingContactState,
                selectedBuilding = selectedBuilding,
                selectedOpenOrderId = selectedOpenOrderId,
                selectedOpenOrder = selectedOpenOrder,
                selectedCompletedOrderId = selectedCompletedOrderId,
                selectedCompletedOrder = selectedCompletedOrder,
                selectedReviewItem = selectedReviewItem,
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            // Only the error is passed on. The created order is not touched here, so any change to
            // the form comes from onManualOrderSaveFailed.
            onManualOrderSaveFailed(
                throwable = error,
                createOrderState = createOrderState,
            )
        }
    }
}
