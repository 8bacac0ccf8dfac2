/*
 * Reports the saved review path with nullable local-save and order-sync error messages.
 */
package pl.elnelor.mobile.ui

internal data class SaveTechnicianWorkResult(
    val reviewPath: String,
    val localSaveError: String?,
    val submittedOrderSyncError: String?
)
