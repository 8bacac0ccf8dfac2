/*
 * Keeps login screen state in a Compose-observable property and updates it through field edits,
 * local authentication and logout.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import pl.elnelor.mobile.auth.AuthRepository

class AuthViewModel : ViewModel() {
    private val authRepository = AuthRepository()
    /**
     * Only this class replaces state; each change assigns a new copy, which Compose observes.
     */
    var state: AuthUiState by mutableStateOf(AuthUiState())
        private set

    fun updateLogin(value: String) {
        // Editing either field clears any earlier error.
        state = state.copy(login = value, error = null)
    }

    fun updatePassword(value: String) {
        state = state.copy(password = value, error = null)
    }

    fun login() {
        // A null user means the credentials failed, and the typed values stay in place.
        val user = authRepository.authenticateLocal(state.login, state.password)
        state = if (user != null) {
            state.copy(currentUser = user, error = null)
        } else {
            state.copy(error = "Niepoprawny login lub haslo")
        }
    }

    fun logout() {
        // Resets everything, including typed credentials and the user, to defaults.
        state = AuthUiState()
    }
}
