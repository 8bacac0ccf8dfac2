/*
 * Records one order's status code and, for each of four approval steps (worker, manager, admin,
 * invoice), a flag plus who approved and when.
 */
package pl.elnelor.mobile.ui

/**
 * As a data class it compares by value, so snapshots with identical fields are equal.
 */
internal data class WorkflowStateSnapshot(
    val orderId: String,
    val statusCode: String,
    val workerApproved: Boolean,
    val workerApprovedBy: String,
    val workerApprovedAt: String,
    val managerApproved: Boolean,
    val managerApprovedBy: String,
    val managerApprovedAt: String,
    val adminApproved: Boolean,
    val adminApprovedBy: String,
    val adminApprovedAt: String,
    val invoiceApproved: Boolean,
    val invoiceApprovedBy: String,
    val invoiceApprovedAt: String
)
