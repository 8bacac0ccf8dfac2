/*
 * Sends a first-login password change with contact details to the auth repository, always with the
 * fixed demo manager company. Success persists the session, logs the activity, resets the form to
 * a success message, stores the new password and user in authState and shows a toast. Failure logs
 * the activity with the error text and restores the submitted form with an error so the user can
 * retry.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun submitFirstPasswordChange(
    authRepository: AuthRepository,
    currentUser: DemoUser,
    snapshot: ForcePasswordChangeState,
    authState: MutableState<AuthUiState>,
    context: Context,
    syntheticTestMode: Boolean,
    sessionPrefs: SharedPreferences,
    lastUserActivityAtMillis: MutableState<Long>,
    appScope: CoroutineScope,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    passwordChangeState: MutableState<ForcePasswordChangeState>
) {
    runCatching {
        // The current password is read from authState, meaning the one held since login, while the
        // new password and contact fields come from the snapshot.
        authRepository.changePassword(
            login = currentUser.login,
            currentPassword = authState.value.password,
            newPassword = snapshot.newPassword,
            contactFullName = snapshot.contactFullName,
            contactPhone = snapshot.contactPhone,
            contactBackupPhone = snapshot.contactBackupPhone,
            contactEmail = snapshot.contactEmail,
            managerCompanyId = "firma_demo",
            managerCompanyName = "Firma Demo"
        )
    }.onSuccess { updatedUser ->
        // The password has just been changed, so the user no longer has to change it.
        val normalizedUpdatedUser = updatedUser.copy(mustChangePassword = false)
        // The session is persisted with the normalized user, so the stored user already has
        // mustChangePassword false. This runs before authState is updated below.
        persistSession(syntheticTestMode, sessionPrefs, authState, lastUserActivityAtMillis, normalizedUpdatedUser)
        // Actor fields come from the updated user here, whereas the failure branch uses
        // currentUser with the same screen and action codes.
        recordUserActivity(
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            actorLogin = normalizedUpdatedUser.login,
            actorDisplayName = normalizedUpdatedUser.displayName,
            actorRoleName = normalizedUpdatedUser.role.name,
            screenCode = "PASSWORD_CHANGE",
            actionType = "change_password",
            targetLabel = normalizedUpdatedUser.login,
            filterLabel = "pierwsze logowanie",
            resultLabel = "success"
        )
        // Replaces the whole form state, so the typed password and contact fields are dropped and
        // only the message remains.
        passwordChangeState.value = ForcePasswordChangeState(message = "Hasło zostało ustawione")
        // After this, authState.password holds the new password, so any later change request would
        // send it as the current one.
        authState.value = authState.value.copy(
            password = snapshot.newPassword,
            currentUser = normalizedUpdatedUser.copy(),
            loading = false,
            error = null
        )
        Toast.makeText(context, "Hasło zostało zapisane", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        recordUserActivity(
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            actorLogin = currentUser.login,
            actorDisplayName = currentUser.displayName,
            actorRoleName = currentUser.role.name,
            screenCode = "PASSWORD_CHANGE",
            actionType = "change_password",
            targetLabel = currentUser.login,
            filterLabel = "pierwsze logowanie",
            resultLabel = "failed:${error.message ?: "error"}"
        )
        // Copies snapshot so the user can retry without retyping, and clears saving and any
        // earlier success message.
        passwordChangeState.value = snapshot.copy(
            saving = false,
            message = null,
            error = error.message ?: "Nie udało się ustawić nowego hasła"
        )
    }
}
