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
        // Blank systemId falls back to the display id and a blank display name to the login, so
        // the payload never carries an empty order id or author.
        backendRepository.submitWorkflowTransitionWithOptionalBetaShadow(
            OrderWorkflowUpdatePayload(
                orderId = order.systemId.ifBlank { order.id },
                updatedBy = currentUser.displayName.ifBlank { currentUser.login },
                role = currentUser.role.name,
                source = "android-app:employee-resend-manager-forward",
                actionKey = "forward_to_manager",
                note = "Ponowienie wysylki maila do zarzadcy z aplikacji pracowniczej.",
                address = order.address,
                title = order.orderTitle.ifBlank { order.issueDescription },
                description = order.issueDescription,
                place = order.place,
                reporter = order.reporter,
                contactPhone = order.contactPhone,
                priority = order.priority,
                assigneeLabel = order.assignedTechnicianName,
                settlementType = order.settlementType,
                completedSettlementType = order.settlementType,
                buildingId = order.identifiers.buildingId,
                managerEmail = order.manager,
                workflowStatus = "FORWARDED_TO_MANAGER"
            )
        )
    }.onSuccess {
        // Both outcomes switch to Main because the notifications touch UI, while the backend call
        // may run on a background dispatcher.
        withContext(Dispatchers.Main) {
            notifyResendSucceeded(context, model)
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            notifyResendFailed(context, error)
        }
    }
}
