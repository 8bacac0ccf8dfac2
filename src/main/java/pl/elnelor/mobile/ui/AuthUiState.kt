/*
 * Holds login form input, the signed-in user if any, and loading, password-change and error flags.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.auth.DemoUser

data class AuthUiState(
    val login: String = "",
    val password: String = "",
    val currentUser: DemoUser? = null,
    val loading: Boolean = false,
    val requiresPasswordChange: Boolean = false,
    val error: String? = null,
)
