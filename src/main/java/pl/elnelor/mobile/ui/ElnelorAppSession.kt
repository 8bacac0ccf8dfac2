package pl.elnelor.mobile.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OfflineTestSessionRecorder
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.UserActivityPayload
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.diagnostics.AppDiagnosticsLogger
import pl.elnelor.mobile.updates.UpdateCheckScheduler

/** The session of the signed-in user; UpdateCheckScheduler and UpdateManifestWorker read its token. */
internal const val SESSION_PREFS = "elnelor_session"
internal const val LOCAL_AUTH_PREFS = "elnelor_local_auth_users"

internal fun readAuthState(authState: MutableState<AuthUiState>): AuthUiState = authState.value

internal fun writeAuthState(authState: MutableState<AuthUiState>, value: AuthUiState) {
    authState.value = value
}

internal fun writeLastUserActivityAtMillis(lastUserActivityAtMillis: MutableState<Long>, value: Long) {
    lastUserActivityAtMillis.value = value
}

/** Writes the signed-in user to the session preferences, so the next start opens the home shell. The password is not kept. */
internal fun persistSession(
    syntheticTestMode: Boolean,
    sessionPrefs: SharedPreferences,
    authState: MutableState<AuthUiState>,
    lastUserActivityAtMillis: MutableState<Long>,
    user: DemoUser,
) {
    if (syntheticTestMode) return
    sessionPrefs.edit()
        .putString("user_session_token", user.sessionToken)
        .putString("user_login", user.login)
        .putString("user_display_name", user.displayName)
        .putString("user_role", user.role.name)
        .putBoolean("user_server_managed", user.serverManaged)
        .putBoolean("user_can_use_parking_barrier", user.canUseParkingBarrier)
        .putString("user_parking_barrier_access_token", user.parkingBarrierAccessToken)
        .putLong("last_activity_ms", lastUserActivityAtMillis.value)
        .apply()
}

/** The user persistSession wrote, or null when no session is stored. */
internal fun restoreSession(sessionPrefs: SharedPreferences): DemoUser? {
    val login = sessionPrefs.getString("user_login", null)?.takeIf(String::isNotBlank) ?: return null
    return DemoUser(
        login = login,
        password = "",
        displayName = sessionPrefs.getString("user_display_name", null).orEmpty().ifBlank { login },
        role = runCatching { UserRole.valueOf(sessionPrefs.getString("user_role", null).orEmpty()) }.getOrDefault(UserRole.PENDING),
        serverManaged = sessionPrefs.getBoolean("user_server_managed", false),
        sessionToken = sessionPrefs.getString("user_session_token", null).orEmpty(),
        canUseParkingBarrier = sessionPrefs.getBoolean("user_can_use_parking_barrier", false),
        parkingBarrierAccessToken = sessionPrefs.getString("user_parking_barrier_access_token", null).orEmpty(),
    )
}

/** Records a user action in the local activity log and on the server; a failure of either is not shown. */
internal fun recordUserActivity(
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    actorLogin: String,
    actorDisplayName: String,
    actorRoleName: String,
    screenCode: String,
    actionType: String,
    targetLabel: String,
    filterLabel: String,
    resultLabel: String,
) {
    if (syntheticTestMode) return
    appScope.launch(Dispatchers.IO) {
        runCatching {
            localDatabaseRepository.recordUserActivity(
                actorLogin, actorDisplayName, actorRoleName, screenCode, actionType, targetLabel, filterLabel, resultLabel,
            )
        }
        runCatching {
            backendRepository.saveUserActivity(
                UserActivityPayload(
                    userLogin = actorLogin,
                    userName = actorDisplayName,
                    userRole = actorRoleName,
                    screenName = screenCode,
                    actionName = actionType,
                    targetRef = targetLabel,
                    details = filterLabel,
                    resultText = resultLabel,
                    appVersion = BuildConfig.APP_VERSION_NAME,
                    appVersionCode = BuildConfig.APP_VERSION_CODE,
                )
            )
        }
    }
}

internal fun recordCurrentUserActivity(
    currentUser: DemoUser,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    screenCode: String,
    actionType: String,
    targetLabel: String,
    filterLabel: String,
    resultLabel: String,
) = recordUserActivity(
    appScope, syntheticTestMode, localDatabaseRepository, backendRepository,
    currentUser.login, currentUser.displayName, currentUser.role.name,
    screenCode, actionType, targetLabel, filterLabel, resultLabel,
)

internal fun refreshDiagnosticsSnapshot(
    appScope: CoroutineScope,
    diagnosticsLogger: AppDiagnosticsLogger,
    diagnosticsSummary: MutableState<String>,
    diagnosticsLines: MutableState<List<String>>,
) {
    appScope.launch {
        val lines = withContext(Dispatchers.IO) { diagnosticsLogger.readRecentLines() }
        diagnosticsSnapshotUpdate(diagnosticsLogger.buildEnvironmentSummary(), lines, diagnosticsSummary, diagnosticsLines)
    }
}

/**
 * Ends the session and leaves nothing of it on the device: the recorder stops, the lists, the
 * selections and the open panels are emptied, both preference stores are cleared, the update checks
 * stop and the local database is wiped.
 */
internal fun performSecureLogout(
    appScope: CoroutineScope,
    recorder: OfflineTestSessionRecorder?,
    testSessionRecorderState: MutableState<TestSessionRecorderState>,
    context: Context,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    approvalFeedbackItems: MutableState<List<FeedbackItem>>,
    selectedBuilding: MutableState<BuildingItem?>,
    buildingHistoryFilter: MutableState<String>,
    showBuildingPhoneSearchDialog: MutableState<Boolean>,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    selectedCompletedOrderId: MutableState<String?>,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    selectedReviewItem: MutableState<ReviewItem?>,
    selectedBuildingReviewAddress: MutableState<String?>,
    showBuildingIssueNotes: MutableState<Boolean>,
    showAssignOrderDialog: MutableState<Boolean>,
    buildingContactsState: MutableState<BuildingContactsState>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingAssetsState: MutableState<BuildingAssetsState>,
    buildingReviewState: MutableState<BuildingIssueReviewState>,
    sessionPrefs: SharedPreferences,
    appContext: Context,
    localAuthPrefs: SharedPreferences,
    lastUserActivityAtMillis: MutableState<Long>,
    localDatabaseRepository: LocalDatabaseRepository,
    authState: MutableState<AuthUiState>,
) {
    recorder?.stop()
    testSessionRecorderState.value = TestSessionRecorderState()
    buildingsViewModel.clearForRestrictedPreview()
    openOrdersViewModel.clearForRestrictedPreview()
    completedOrdersViewModel.clearForRestrictedPreview()
    reviewItemsViewModel.clearForRestrictedPreview()
    approvalFeedbackItems.value = emptyList()
    selectedBuilding.value = null
    buildingHistoryFilter.value = ""
    showBuildingPhoneSearchDialog.value = false
    selectedOpenOrderId.value = null
    selectedOpenOrder.value = null
    selectedCompletedOrderId.value = null
    selectedCompletedOrder.value = null
    selectedReviewItem.value = null
    selectedBuildingReviewAddress.value = null
    showBuildingIssueNotes.value = false
    showAssignOrderDialog.value = false
    buildingContactsState.value = BuildingContactsState()
    buildingIssueNotesState.value = BuildingIssueNotesState()
    buildingAssetsState.value = BuildingAssetsState()
    buildingReviewState.value = BuildingIssueReviewState()
    sessionPrefs.edit().clear().apply()
    localAuthPrefs.edit().clear().apply()
    writeLastUserActivityAtMillis(lastUserActivityAtMillis, 0L)
    UpdateCheckScheduler.cancel(appContext)
    writeAuthState(authState, AuthUiState())
    appScope.launch(Dispatchers.IO) { localDatabaseRepository.wipeAllLocalData() }
    Toast.makeText(context, "Wylogowano", Toast.LENGTH_SHORT).show()
}
