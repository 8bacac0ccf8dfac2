/*
 * Holds who acted, on which screen and target, with what details and result, plus the app version
 * name and number.
 */
package pl.elnelor.mobile.data

data class UserActivityPayload(
    val userLogin: String,
    val userName: String,
    val userRole: String,
    val screenName: String,
    val actionName: String,
    val targetRef: String,
    val details: String,
    val resultText: String,
    val appVersion: String,
    val appVersionCode: Int,
)
