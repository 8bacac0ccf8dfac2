/*
 * Carries login credentials; app channel, version and installation id default to empty, the
 * version code to zero.
 */
package pl.elnelor.mobile.data

data class AuthLoginPayload(
    val login: String,
    val password: String,
    val appChannel: String = "",
    val appVersion: String = "",
    val appVersionCode: Int = 0,
    val installationId: String = ""
)
