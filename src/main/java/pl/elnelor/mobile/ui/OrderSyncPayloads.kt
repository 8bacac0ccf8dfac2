package pl.elnelor.mobile.ui

import java.time.Instant
import org.json.JSONObject
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.SubmittedOrderSyncPayload
import pl.elnelor.mobile.data.SubmittedOrderSyncResponse

/** The open order as the server holds it, sent back with the user's change (the upsert body of /api/order-item). */
internal fun buildOrderSyncPayload(
    order: OpenOrderItem,
    currentUser: DemoUser,
    status: String,
    statusCode: String,
    workflowActionKey: String,
): SubmittedOrderSyncPayload = SubmittedOrderSyncPayload(
    orderId = order.systemId.ifBlank { order.id }, externalOrderId = order.id, address = order.address,
    scope = order.orderTitle, description = order.issueDescription, placeDescription = order.place,
    reportedBy = order.reporter, contactPhone = order.contactPhone, priority = order.priority,
    assignedTechnicianName = order.assignedTechnicianName, reporterMode = order.settlementType,
    plannedPrice = order.valuationData.plannedNetPrice, plannedDate = order.actionDate, createdByName = "",
    createdByRole = "", orderType = "STANDARD", parentOrderId = "", forceInvoice = false, managerName = order.manager,
    buildingId = order.identifiers.buildingId, status = status, workDone = order.actualWork, workingTime = order.runningTime,
    material = order.material, cashCollected = "", invoiceData = "", photosInfo = "", notesText = order.notes,
    completedAt = "", reviewPath = "", updatedByName = currentUser.displayName, updatedByRole = currentUser.role.name,
    savedAt = Instant.now().toString(), sourceApp = "android-app:employee", workflowActionKey = workflowActionKey,
    statusCode = statusCode,
)

/** Taking the order: it becomes the current user's and goes into work. */
internal fun buildAcceptOrderSyncPayload(order: OpenOrderItem, currentUser: DemoUser): SubmittedOrderSyncPayload =
    buildOrderSyncPayload(order, currentUser, "W trakcie", "IN_PROGRESS", "accept_order")
        .copy(assignedTechnicianName = currentUser.displayName)

/** The admin's "done": the order as edited in the dialog, closed and approved by the admin; null without an order id. */
internal fun buildAdminCloseOrderSyncPayload(
    currentOrder: OpenOrderItem,
    updatedAddress: String,
    buildingAddressKey: String,
    snapshot: AssignOrderState,
    currentUser: DemoUser,
): SubmittedOrderSyncPayload? {
    if (currentOrder.systemId.isBlank() && currentOrder.id.isBlank()) return null
    val payload = buildOrderSyncPayload(currentOrder, currentUser, AssignOrderCompletion.WYKONANE.name, "COMPLETED", "admin_close_order")
    return payload.copy(
        address = updatedAddress, scope = snapshot.scope.trim(), description = snapshot.description.trim(),
        placeDescription = snapshot.placeDescription.trim(), reportedBy = snapshot.reportedBy.trim(),
        contactPhone = snapshot.contactPhone.trim(), priority = snapshot.priority.value,
        assignedTechnicianName = snapshot.assignedTechnician.displayName, reporterMode = snapshot.reporterMode.value,
        completedAt = payload.savedAt, workflowComment = "Zamknięcie zlecenia przez administratora",
        adminApproved = true, adminApprovedBy = currentUser.displayName, adminApprovedAt = payload.savedAt,
    )
}

/** What the admin is told after closing: the order the server accepted and, when it has one, its close report's state. */
internal fun buildCloseOrderServerMessage(response: SubmittedOrderSyncResponse, closeStateJson: String): String {
    val closed = "Zamknięto zlecenie ${response.externalOrderId.ifBlank { response.orderId }} na serwerze"
    val reportState = runCatching { JSONObject(closeStateJson).optString("status") }.getOrDefault("")
    return if (reportState.isBlank()) closed else "$closed; raport zamknięcia: $reportState"
}
