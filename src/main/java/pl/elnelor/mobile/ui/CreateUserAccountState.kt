/*
 * Immutable form state for creating a user account: text fields start empty, saving false, no
 * message or error.
 */
package pl.elnelor.mobile.ui

data class CreateUserAccountState(
    val login: String = "",
    val displayName: String = "",
    val temporaryPassword: String = "",
    val saving: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
