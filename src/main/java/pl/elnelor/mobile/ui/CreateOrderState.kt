/*
 * Holds the whole create-order form as one immutable value, with text fields starting as empty
 * strings and each choice field starting at a fixed enum default.
 */
package pl.elnelor.mobile.ui

/**
 * As a data class, changes are made with copy(), which keeps every unchanged field. A new form
 * starts with storageState LOCAL rather than SENDING, saving false, and both message and error
 * null until something sets them.
 */
internal data class CreateOrderState(
    val address: String = "",
    val street: String = "",
    val buildingNumber: String = "",
    val localNumber: String = "",
    val category: CreateOrderCategory = CreateOrderCategory.HYDRAULIKA,
    val acceptedScope: String = "",
    val placeDescription: String = "",
    val managerName: String = "",
    val reportedBy: String = "",
    val contactPhone: String = "",
    val localContacts: List<CreateOrderLocalContactEntry> = emptyList(),
    val priority: CreateOrderPriority = CreateOrderPriority.NORMALNY,
    val assignedTechnician: AssignedTechnician = AssignedTechnician.BRAK,
    val reporterMode: ReporterMode = ReporterMode.WSPOLNOTA,
    val plannedPrice: String = "",
    val plannedDate: String = "",
    val forwardToManager: Boolean = false,
    val storageState: CreateOrderStorageState = CreateOrderStorageState.LOCAL,
    val saving: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
