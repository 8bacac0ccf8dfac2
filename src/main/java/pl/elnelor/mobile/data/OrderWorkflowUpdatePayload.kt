/*
 * Holds one workflow update for an order as an immutable value: who made it, from which app, which
 * action and comment, plus optional order details and approval states.
 */
package pl.elnelor.mobile.data

/**
 * Only the first six properties must be passed. The rest default to empty strings, or to null for
 * reopenCount and the four approval flags, so an unset value stays distinct from false or zero. As
 * a data class, copy() can change single fields.
 */
data class OrderWorkflowUpdatePayload(
    val orderId: String,
    val updatedByName: String,
    val updatedByRole: String,
    val sourceApp: String,
    val workflowActionKey: String,
    val workflowComment: String,
    val address: String = "",
    val scope: String = "",
    val description: String = "",
    val placeDescription: String = "",
    val reportedBy: String = "",
    val contactPhone: String = "",
    val priority: String = "",
    val assignedTechnicianName: String = "",
    val reporterMode: String = "",
    val settlementType: String = "",
    val location: String = "",
    val buildingAddressKey: String = "",
    val managerName: String = "",
    val statusCode: String = "",
    val reopenedAt: String = "",
    val reopenCount: Int? = null,
    val workerApproved: Boolean? = null,
    val workerApprovedBy: String = "",
    val workerApprovedAt: String = "",
    val managerApproved: Boolean? = null,
    val managerApprovedBy: String = "",
    val managerApprovedAt: String = "",
    val adminApproved: Boolean? = null,
    val adminApprovedBy: String = "",
    val adminApprovedAt: String = "",
    val invoiceApproved: Boolean? = null,
    val invoiceApprovedBy: String = "",
    val invoiceApprovedAt: String = "",
    val plannedDate: String = "",
    val reminderText: String = ""
)
