/*
 * Groups a new user's login, display name, role, temporary password and creator.
 */
package pl.elnelor.mobile.data

data class CreateUserPayload(
    val login: String,
    val displayName: String,
    val role: String = "",
    val temporaryPassword: String,
    val createdBy: String
)
