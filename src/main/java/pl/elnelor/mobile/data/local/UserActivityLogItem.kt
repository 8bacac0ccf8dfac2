/*
 * Holds one record of a user's action on a screen, with its target, details, result and creation
 * time.
 */
package pl.elnelor.mobile.data.local

data class UserActivityLogItem(
    val activityId: String,
    val userLogin: String,
    val userName: String,
    val userRole: String,
    val screenName: String,
    val actionName: String,
    val targetRef: String,
    val details: String,
    val resultText: String,
    val createdAt: String
)
