/*
 * Runs the create-user action of a form. It marks the form state as saving, asks the auth
 * repository to create the account, and then either reports success or puts the form back with an
 * error. On success it records a USERS activity entry, replaces the form state with one carrying
 * only the message, hides the dialog and shows a toast. On failure it rebuilds the state from the
 * caller's snapshot. Every field sent to createUser and every field restored on failure comes from
 * snapshot, not from the live state.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun createUserAndReport(
    snapshot: CreateUserAccountState,
    createUserAccountState: MutableState<CreateUserAccountState>,
    authRepository: AuthRepository,
    actor: DemoUser,
    context: Context,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    showCreateUserDialog: MutableState<Boolean>
) {
    // Clears any earlier error and message while saving, so the form does not show a stale result
    // during the request.
    setCreateUserAccountState(
        createUserAccountState,
        snapshot.copy(saving = true, error = null, message = null)
    )
    // Any exception from createUser lands in onFailure instead of reaching the caller. There the
    // error text falls back to a fixed message when the exception carries none.
    runCatching {
        authRepository.createUser(
            login = snapshot.login,
            displayName = snapshot.displayName,
            temporaryPassword = snapshot.temporaryPassword,
            createdBy = actor.login
        )
    }.onSuccess { createdUser ->
        recordUserActivity(
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            actorLogin = actor.login,
            actorDisplayName = actor.displayName,
            actorRoleName = actor.role.name,
            screenCode = "USERS",
            actionType = "create_user",
            targetLabel = createdUser.login,
            filterLabel = createdUser.displayName,
            resultLabel = "success"
        )
        // serverManaged only chooses the wording: false appends a note that the user was added
        // locally for testing.
        val successMessage = if (createdUser.serverManaged) {
            "Dodano użytkownika ${createdUser.login}"
        } else {
            "Dodano użytkownika ${createdUser.login} lokalnie testowo"
        }
        // This builds a new state instead of copying snapshot, so the entered login, name and
        // password are not carried over.
        setCreateUserAccountState(
            createUserAccountState,
            CreateUserAccountState(message = successMessage)
        )
        setShowCreateUserDialog(showCreateUserDialog, false)
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        setCreateUserAccountState(
            createUserAccountState,
            snapshot.copy(
                saving = false,
                message = null,
                error = error.message ?: "Nie udało się dodać użytkownika"
            )
        )
    }
}
