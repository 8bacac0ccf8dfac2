/*
 * Asks the backend to repeat the forward-to-manager workflow step for an order. It builds the full
 * workflow payload from the order's current fields and the signed-in user, then sends it through
 * submitWorkflowTransitionWithOptionalBetaShadow. The outcome is reported on the main thread:
 * showRetrySentToast on success, or showRetryFailedToast with the error on failure. Any exception
 * thrown while building or sending the payload goes to the failure path.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.OrderWorkflowUpdatePayload

internal suspend fun resendOrderToManager(
    backendRepository: BackendRepository,
    order: OpenOrderItem,
    currentUser: DemoUser,
    context: Context,
    model: OpenOrdersViewModel
) {
    runCatching {
        backendRepository.submitWorkflowTransitionWithOptionalBetaShadow(
            OrderWorkflowUpdatePayload(
                orderId = order.systemId.ifBlank { order.id },
                updatedByName = currentUser.displayName.ifBlank { currentUser.login },
                updatedByRole = currentUser.role.name,
                sourceApp = "android-app:employee-resend-manager-forward",
                workflowActionKey = "forward_to_manager",
                workflowComment = "Ponowienie wysylki maila do zarzadcy z aplikacji pracowniczej.",
                address = order.address,
                scope = order.orderTitle.ifBlank { order.issueDescription },
                description = order.issueDescription,
                placeDescription = order.place,
                reportedBy = order.reporter,
                contactPhone = order.contactPhone,
                priority = order.priority,
                assignedTechnicianName = order.assignedTechnicianName,
                settlementType = order.settlementType,
                reporterMode = order.settlementType,
                buildingAddressKey = order.identifiers.buildingId,
                managerName = order.manager,
                statusCode = "FORWARDED_TO_MANAGER"
            )
        )
    }.onSuccess {
        withContext(Dispatchers.Main) {
            showRetrySentToast(context, model)
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            showRetryFailedToast(context, error)
        }
    }
}
