/*
 * Parking capability grant; the defaults mean no access, an empty token and zero lifetime.
 */
package pl.elnelor.mobile.data

internal data class ParkingSessionCapabilityResponse(
    val canUseParkingBarrier: Boolean = false,
    val parkingBarrierAccessToken: String = "",
    val expiresInSeconds: Long = 0,
)
