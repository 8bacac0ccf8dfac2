/*
 * Handles a login attempt from start to finish. It authenticates, then on either outcome logs a UI
 * event, a touch-trace flow and a user-activity record, updates authState and refreshes the
 * diagnostics snapshot. A failed attempt stops after writing an error into authState. A successful
 * one stamps the activity time into both state and sessionPrefs, clears session-scoped local data
 * on the IO dispatcher, and persists the session unless a password change is required. Only then
 * does it publish the user in authState. Both paths set loading back to false.
 */
package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.diagnostics.AppDiagnosticsLogger

internal suspend fun loginAndOpenSession(
    authRepository: AuthRepository,
    loginValue: String,
    passwordValue: String,
    diagnosticsLogger: AppDiagnosticsLogger,
    touchTraceLogger: TouchTraceLogger,
    sessionPrefs: SharedPreferences,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    lastUserActivityAtMillis: MutableState<Long>,
    authState: MutableState<AuthUiState>,
    diagnosticsSummary: MutableState<String>,
    diagnosticsLines: MutableState<List<String>>
) {
    // authenticateWithStatus signals failure as a null user plus optional error text, so no
    // exception handling is done here.
    val authAttempt = authRepository.authenticateWithStatus(loginValue, passwordValue)
    val user = authAttempt.user
    if (user == null) {
        diagnosticsLogger.logUiEvent(
            screen = "LOGIN",
            name = "login_result",
            details = "result=failed; login=$loginValue; error=${authAttempt.error ?: "unknown"}"
        )
        touchTraceLogger.logFlow(
            screen = "LOGIN",
            what = "logowanie",
            withWhat = loginValue,
            why = "wejście do aplikacji",
            result = "failed"
        )
        // With no authenticated user there is no role or display name, so the typed login stands
        // in. A blank login such as "" or "  " is recorded as actor "unknown", while "jan" gives
        // actorLogin and actorDisplayName both "jan", with role "UNKNOWN".
        recordUserActivity(
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            actorLogin = loginValue.ifBlank { "unknown" },
            actorDisplayName = loginValue.ifBlank { "Nieznany użytkownik" },
            actorRoleName = "UNKNOWN",
            screenCode = "LOGIN",
            actionType = "login",
            targetLabel = loginValue,
            filterLabel = "wejście do aplikacji",
            resultLabel = "failed"
        )
        // Keeps the other auth fields unchanged. It falls back to a fixed invalid-credentials
        // message when the repository gives no error text.
        writeAuthState(
            authState,
            readAuthState(authState).copy(
                loading = false,
                error = authAttempt.error ?: "Niepoprawny login lub hasło"
            )
        )
        refreshDiagnosticsSnapshot(appScope, diagnosticsLogger, diagnosticsSummary, diagnosticsLines)
        // Returning here skips all of the session setup below.
        return
    }

    diagnosticsLogger.logUiEvent(
        screen = "LOGIN",
        name = "login_result",
        details = "result=success; login=${user.login}; role=${user.role.name}; mustChangePassword=${user.mustChangePassword}"
    )
    touchTraceLogger.logFlow(
        screen = "LOGIN",
        what = "logowanie",
        withWhat = loginValue,
        why = "wejście do aplikacji",
        result = "success"
    )
    // The actor login is the typed loginValue, while the display name and role come from the
    // authenticated user. filterLabel marks a first login when mustChangePassword is set.
    recordUserActivity(
        appScope = appScope,
        syntheticTestMode = syntheticTestMode,
        localDatabaseRepository = localDatabaseRepository,
        backendRepository = backendRepository,
        actorLogin = loginValue,
        actorDisplayName = user.displayName,
        actorRoleName = user.role.name,
        screenCode = "LOGIN",
        actionType = "login",
        targetLabel = loginValue,
        filterLabel = if (user.mustChangePassword) "pierwsze logowanie" else "wejście do aplikacji",
        resultLabel = "success"
    )
    // One timestamp goes both to the in-memory state and to the "last_activity_ms" preference, so
    // the two start equal. apply() writes the preference asynchronously.
    val loggedInAt = System.currentTimeMillis()
    writeLastUserActivityAtMillis(lastUserActivityAtMillis, loggedInAt)
    sessionPrefs.edit()
        .putLong("last_activity_ms", loggedInAt)
        .apply()
    // The clearing is awaited on the IO dispatcher, so data left by a previous session is gone
    // before the new user is stored or published.
    withContext(Dispatchers.IO) {
        localDatabaseRepository.clearSessionScopedData()
    }
    // A user who must change the password is not persisted here. Only the in-memory authState
    // below receives that user, with requiresPasswordChange set.
    if (!user.mustChangePassword) {
        persistSession(
            syntheticTestMode = syntheticTestMode,
            sessionPrefs = sessionPrefs,
            authState = authState,
            lastUserActivityAtMillis = lastUserActivityAtMillis,
            user = user
        )
    }
    // Written last, so observers see the user only after cleanup. requiresPasswordChange mirrors
    // mustChangePassword.
    writeAuthState(
        authState,
        readAuthState(authState).copy(
            login = user.login,
            password = passwordValue,
            currentUser = user,
            loading = false,
            requiresPasswordChange = user.mustChangePassword,
            error = null
        )
    )
    // Refreshed on both paths, so the diagnostics view reflects this login result.
    refreshDiagnosticsSnapshot(appScope, diagnosticsLogger, diagnosticsSummary, diagnosticsLines)
}
