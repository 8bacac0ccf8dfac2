/*
 * Immutable form state for a parking barrier report: entered fields, confirmed and saving flags,
 * correlation id, optional result texts.
 */
package pl.elnelor.mobile.ui

data class ParkingBarrierState(
    val reportedAt: String = "",
    val contactPhone: String = "",
    val vehicleRegistration: String = "",
    val unableToExitReason: String = "",
    val confirmed: Boolean = false,
    val saving: Boolean = false,
    val localCorrelationId: String = "",
    val message: String? = null,
    val error: String? = null,
)
