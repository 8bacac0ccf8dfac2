/*
 * Holds an order's lifecycle state as one immutable value, with four approval stages that each
 * pair a flag with approver and time strings.
 */
package pl.elnelor.mobile.data

/**
 * All fields have defaults, so a no-argument instance has status NOWE, zero reopens, no approvals
 * and empty strings, never null.
 */
data class OrderLifecycleData(
    val recordState: String = "",
    val status: OrderStatus = OrderStatus.NOWE,
    val rawStatus: String = "",
    val priority: String = "",
    val reminder: String = "",
    val sourceSheet: String = "",
    val visibilityScope: String = "",
    val workflowStatusCode: String = "",
    val reopenedAt: String = "",
    val reopenCount: Int = 0,
    val workerApproved: Boolean = false,
    val workerApprovedBy: String = "",
    val workerApprovedAt: String = "",
    val managerApproved: Boolean = false,
    val managerApprovedBy: String = "",
    val managerApprovedAt: String = "",
    val adminApproved: Boolean = false,
    val adminApprovedBy: String = "",
    val adminApprovedAt: String = "",
    val invoiceApproved: Boolean = false,
    val invoiceApprovedBy: String = "",
    val invoiceApprovedAt: String = "",
    val workflowHistoryJson: String = ""
)
