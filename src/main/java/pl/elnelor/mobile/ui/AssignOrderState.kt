/*
 * Holds the values of the order assignment form as an immutable snapshot, with defaults for
 * reporter mode, technician, priority and completion, plus saving, message and error fields for
 * status.
 */
package pl.elnelor.mobile.ui

/**
 * Every text field starts as an empty string, and message and error stay null until set.
 */
internal data class AssignOrderState(
    val street: String = "",
    val buildingNumber: String = "",
    val localNumber: String = "",
    val scope: String = "",
    val description: String = "",
    val placeDescription: String = "",
    val reportedBy: String = "",
    val contactPhone: String = "",
    val reporterMode: ReporterMode = ReporterMode.WSPOLNOTA,
    val assignedTechnician: AssignedTechnician = AssignedTechnician.TECHNICZNY_1,
    val priority: CreateOrderPriority = CreateOrderPriority.NORMALNY,
    val completion: AssignOrderCompletion = AssignOrderCompletion.DO_WYKONANIA,
    val saving: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
