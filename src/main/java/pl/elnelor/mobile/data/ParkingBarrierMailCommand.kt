/*
 * Holds one parking barrier report; buildParkingBarrierMailCommandJson serializes it into a
 * request body.
 */
package pl.elnelor.mobile.data

data class ParkingBarrierMailCommand(
    val reportedAt: String,
    val contactPhone: String,
    val vehicleRegistration: String,
    val unableToExitReason: String,
    val confirmedByRequester: Boolean,
)
