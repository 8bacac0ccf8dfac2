/*
 * Describes the authenticated user; both token fields default to empty, and barrier access
 * defaults to false.
 */
package pl.elnelor.mobile.data

data class AuthenticatedUserResponse(
    val login: String,
    val displayName: String,
    val role: String,
    val mustChangePassword: Boolean,
    val sessionToken: String = "",
    val canUseParkingBarrier: Boolean = false,
    val parkingBarrierAccessToken: String = ""
)
