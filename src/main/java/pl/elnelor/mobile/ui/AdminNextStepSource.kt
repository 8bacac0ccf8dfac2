/*
 * Holds twelve read-only, non-null string fields as a data class, so instances compare and copy by
 * value.
 */
package pl.elnelor.mobile.ui

internal data class AdminNextStepSource(
    val systemId: String,
    val externalOrderId: String,
    val address: String,
    val scope: String,
    val description: String,
    val placeDescription: String,
    val reportedBy: String,
    val contactPhone: String,
    val priority: String,
    val reporterMode: String,
    val managerName: String,
    val buildingId: String
)
