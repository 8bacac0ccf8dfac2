/*
 * Saves an edited open order from a snapshot of the assign-order form. The backend and local
 * database work runs in the calling context, then the code switches to Dispatchers.Main to apply
 * the outcome. It builds the address and building key, validates the snapshot, optionally records
 * a local technician assignment, and then takes one of two server paths depending on the
 * completion choice. Either path produces a message string that goes to finishAssignOrderSave,
 * while any exception goes to showAssignOrderSaveError. The state holders and view models are only
 * passed through to those two final calls.
 */
package pl.elnelor.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderWorkflowUpdatePayload
import pl.elnelor.mobile.data.SubmittedOrderSyncResponse
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

/**
 * Returns nothing. The outcome reaches the UI only through the state holders and view models
 * handed to finishAssignOrderSave, or through assignOrderState on failure.
 */
internal suspend fun assignOrderSaveCoroutine(
    snapshot: AssignOrderState,
    currentOrder: OpenOrderItem,
    localDatabaseRepository: LocalDatabaseRepository,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    formDraftStore: FormDraftStore,
    canUseAiApprovals: Boolean,
    context: Context,
    showAssignOrderDialog: MutableState<Boolean>,
    assignOrderState: MutableState<AssignOrderState>,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
    appScope: kotlinx.coroutines.CoroutineScope,
    offerAiApprovalState: MutableState<OfferAiApprovalState>
) {
    // Exceptions from any step below, including the require checks, become a failure result. They
    // reach showAssignOrderSaveError instead of escaping.
    val result = runCatching {
        // The order's current address is passed as fallbackAddress. The require check below
        // rejects a blank result no matter which source produced it.
        val updatedAddress = buildCreateOrderAddress(
            street = snapshot.street,
            buildingNumber = snapshot.buildingNumber,
            localNumber = snapshot.localNumber,
            fallbackAddress = currentOrder.address
        )
        // This is computed before validation because both the close payload and the edit request
        // need it.
        val buildingAddressKey = buildUiBuildingAddressKey(
            street = snapshot.street,
            buildingNumber = snapshot.buildingNumber,
            fallbackAddress = currentOrder.address
        )
        // A failed require throws IllegalArgumentException with this message, which runCatching
        // turns into a failure for showAssignOrderSaveError.
        require(updatedAddress.isNotBlank()) { "Adres zlecenia jest wymagany" }
        // Only one of scope and description needs text, and whitespace-only values count as blank.
        require(snapshot.scope.isNotBlank() || snapshot.description.isNotBlank()) { "Wpisz rodzaj albo opis zgłoszenia" }
        // The local assignment runs only when a technician is chosen. It happens before any server
        // call, so a later server failure leaves this local change in place.
        if (snapshot.assignedTechnician.displayName.isNotBlank()) {
            localDatabaseRepository.assignOrderToTechnician(
                orderId = currentOrder.id,
                technicianDisplayName = snapshot.assignedTechnician.displayName,
                assignedByName = currentUser.displayName,
                assignedByRole = currentUser.role.label,
                priority = snapshot.priority.value,
                markAsCompleted = snapshot.completion == AssignOrderCompletion.WYKONANE
            )
        }

        // WYKONANE closes the order through the submitted-order sync instead of the edit workflow.
        // The markAsCompleted flag above was set from this same check.
        if (snapshot.completion == AssignOrderCompletion.WYKONANE) {
            // A null payload and a null sync response both fail with the same message, so the
            // error text alone does not tell which step failed.
            val payload = buildAdminCloseOrderSyncPayload(
                currentOrder = currentOrder,
                updatedAddress = updatedAddress,
                buildingAddressKey = buildingAddressKey,
                snapshot = snapshot,
                currentUser = currentUser
            ) ?: throw IllegalArgumentException("Brak danych do zamknięcia zlecenia")
            val response: SubmittedOrderSyncResponse = backendRepository.submitSubmittedOrderSync(payload)
                ?: throw IllegalArgumentException("Brak danych do zamknięcia zlecenia")
            // The order key is systemId when it is not blank and id otherwise, which is the same
            // key the edit request sends.
            val closeStateJson = backendRepository.getSubmittedOrderCloseReportState(
                requesterLogin = currentUser.login,
                requesterRole = currentUser.role.name,
                orderId = currentOrder.systemId.ifBlank { currentOrder.id }
            )
            // On the close path the result is the message built from the sync response and the
            // close-report state, while the edit path returns fixed text.
            buildCloseOrderServerMessage(response, closeStateJson)
        } else {
            // Free-text fields are sent trimmed. The reporter mode value is sent as both
            // reporterMode and settlementType.
            backendRepository.submitWorkflowTransitionWithOptionalBetaShadow(
                request = OrderWorkflowUpdatePayload(
                    orderId = currentOrder.systemId.ifBlank { currentOrder.id },
                    updatedByName = currentUser.displayName,
                    updatedByRole = currentUser.role.name,
                    sourceApp = "android-app:admin-edit-order",
                    workflowActionKey = "EDIT_ORDER_DETAILS",
                    workflowComment = "Korekta danych zlecenia otwartego",
                    address = updatedAddress,
                    scope = snapshot.scope.trim(),
                    description = snapshot.description.trim(),
                    placeDescription = snapshot.placeDescription.trim(),
                    reportedBy = snapshot.reportedBy.trim(),
                    contactPhone = snapshot.contactPhone.trim(),
                    priority = snapshot.priority.value,
                    assignedTechnicianName = snapshot.assignedTechnician.displayName,
                    reporterMode = snapshot.reporterMode.value,
                    settlementType = snapshot.reporterMode.value,
                    location = snapshot.localNumber.trim(),
                    buildingAddressKey = buildingAddressKey,
                    managerName = currentOrder.manager,
                    statusCode = currentOrder.workflowStatusCode
                )
            )
            "Zapisano zmiany zlecenia na serwerze"
        }
    }

    // MutableState and view model updates happen only after the switch to Main. Exactly one of the
    // two callbacks runs.
    withContext(Dispatchers.Main) {
        result.onSuccess { serverMessage ->
            finishAssignOrderSave(
                formDraftStore = formDraftStore,
                snapshot = snapshot,
                canUseAiApprovals = canUseAiApprovals,
                context = context,
                serverMessage = serverMessage,
                showAssignOrderDialog = showAssignOrderDialog,
                assignOrderState = assignOrderState,
                selectedOpenOrderId = selectedOpenOrderId,
                selectedOpenOrder = selectedOpenOrder,
                buildingsViewModel = buildingsViewModel,
                openOrdersViewModel = openOrdersViewModel,
                completedOrdersViewModel = completedOrdersViewModel,
                reviewItemsViewModel = reviewItemsViewModel,
                selectedScreen = selectedScreen,
                appScope = appScope,
                offerAiApprovalState = offerAiApprovalState,
                backendRepository = backendRepository,
                currentUser = currentUser
            )
        }.onFailure { throwable ->
            showAssignOrderSaveError(
                throwable = throwable,
                assignOrderState = assignOrderState
            )
        }
    }
}
