/*
 * Holds a signed-in user, including the password and tokens; server fields default to empty or
 * false.
 */
package pl.elnelor.mobile.auth

data class DemoUser(
    val login: String,
    val password: String,
    val displayName: String,
    val role: UserRole,
    val mustChangePassword: Boolean = false,
    val serverManaged: Boolean = false,
    val sessionToken: String = "",
    val canUseParkingBarrier: Boolean = false,
    val parkingBarrierAccessToken: String = ""
)
