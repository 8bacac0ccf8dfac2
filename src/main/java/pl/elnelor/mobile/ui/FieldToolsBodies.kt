package pl.elnelor.mobile.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.notifications.ReminderDiagnostics
import pl.elnelor.mobile.tracking.WorkTrackingStore
import pl.elnelor.mobile.ui.employee.EmployeeTrackingContent
import pl.elnelor.mobile.ui.employee.updateGeoportalStatus
import pl.elnelor.mobile.updates.UPDATE_CHANNEL_EMPLOYEE
import pl.elnelor.mobile.updates.UpdateManifest
import pl.elnelor.mobile.updates.UpdateManifestFetchResult
import pl.elnelor.mobile.updates.UpdateManifestPolicy
import pl.elnelor.mobile.updates.UpdateManifestStore

/**
 * WORK_TRACKING: the tracking controls above the GPS map of the chosen day.
 */
@Composable
internal fun WorkTrackingBody(geoportalStatus: MutableState<String>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CreateOrderButtonRoom)) {
        EmployeeTrackingContent()
        JacekHalotGpsMapScreen(
            modifier = Modifier.height(560.dp).padding(horizontal = 20.dp),
            onOpenGeoportal = { scope.launch { updateGeoportalStatus(context, geoportalStatus) } },
            geoportalStatus = geoportalStatus.value
        )
        OutlinedButton(
            onClick = openLocationSettingsAction(context, geoportalStatus),
            modifier = Modifier.fillMaxWidth().padding(20.dp)
        ) {
            Text("Ustawienia lokalizacji")
        }
    }
}

internal fun openLocationSettings(context: Context, geoportalStatus: MutableState<String>) {
    geoportalStatus.value = try {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        "Wlacz lokalizacje w ustawieniach i wroc do mapy."
    } catch (_: ActivityNotFoundException) {
        "Nie znaleziono ustawien lokalizacji w telefonie."
    }
}

/**
 * REMINDER_DIAGNOSTICS: what may stop a reminder from ringing, a test alarm a minute ahead and the
 * settings screens that fix it.
 */
@Composable
internal fun ReminderDiagnosticsBody(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var items by remember { mutableStateOf(ReminderDiagnostics.snapshot(context)) }
    var message by remember { mutableStateOf("") }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Diagnostyka przypomnien", style = MaterialTheme.typography.titleMedium)
        items.forEach { item ->
            val status = when (item.ok) {
                true -> " (OK)"
                false -> " (PROBLEM)"
                null -> ""
            }
            Text("${item.label}: ${item.value}$status", style = MaterialTheme.typography.bodyMedium)
        }
        if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
        Button(onClick = {
            val dueAt = ReminderDiagnostics.scheduleTestReminder(context)
            message = "Testowy alarm zaplanowano na ${ReminderDiagnostics.formatTime(dueAt)}."
            items = ReminderDiagnostics.snapshot(context)
        }, modifier = Modifier.fillMaxWidth()) { Text("Zaplanuj testowy alarm za 60 s") }
        OutlinedButton(onClick = { items = ReminderDiagnostics.snapshot(context) }, modifier = Modifier.fillMaxWidth()) { Text("Odswiez") }
        OutlinedButton(onClick = { ReminderDiagnostics.openNotificationSettings(context) }, modifier = Modifier.fillMaxWidth()) { Text("Ustawienia powiadomien") }
        OutlinedButton(onClick = { ReminderDiagnostics.openExactAlarmSettings(context) }, modifier = Modifier.fillMaxWidth()) { Text("Dokladne alarmy") }
        OutlinedButton(onClick = { ReminderDiagnostics.openBatterySettings(context) }, modifier = Modifier.fillMaxWidth()) { Text("Optymalizacja baterii") }
        OutlinedButton(onClick = { ReminderDiagnostics.openAppDetails(context) }, modifier = Modifier.fillMaxWidth()) { Text("Szczegoly aplikacji") }
    }
}

/**
 * The version gate: the server's update manifest (or, when unchanged, the one kept from before) for
 * the signed-in session. Without a session nothing is checked.
 */
internal suspend fun checkAppVersion(
    sessionToken: String,
    updateManifestStore: UpdateManifestStore,
    versionGateState: MutableState<VersionGateState>,
) {
    if (sessionToken.isBlank()) {
        versionGateState.value = VersionGateState(checking = false)
        return
    }
    versionGateState.value = versionGateState.value.copy(checking = true, error = null)
    // The store keeps what UpdateManifestWorker accepted; the gate only reads it.
    val manifest = when (val result = withContext(Dispatchers.IO) { fetchUpdateManifest(sessionToken, updateManifestStore) }) {
        is UpdateManifestFetchResult.Fresh -> result.manifest
        is UpdateManifestFetchResult.NotModified -> updateManifestStore.cachedManifest(BuildConfig.VERSION_CODE)
        is UpdateManifestFetchResult.Failure -> {
            versionGateState.value = VersionGateState(checking = false, error = result.code, correlationId = result.correlationId)
            return
        }
    }
    // A panel already asked for (by the update notification) stays open.
    versionGateState.value = manifest?.toVersionGateState()?.copy(showDetails = versionGateState.value.showDetails)
        ?: VersionGateState(checking = false)
}

private fun UpdateManifest.toVersionGateState(): VersionGateState {
    val available = UpdateManifestPolicy.isUpdateAvailable(state)
    return VersionGateState(
        checking = false,
        updateRequired = available && mandatory,
        updateAvailable = available,
        latestVersionName = versionName,
        latestVersionCode = versionCode,
        apkFileName = downloadUrl.substringAfterLast('/'),
        downloadUrl = downloadUrl,
        changeLog = releaseNotes,
        channel = UPDATE_CHANNEL_EMPLOYEE,
        sha256 = sha256,
        sizeBytes = sizeBytes,
        correlationId = correlationId,
    )
}

/**
 * The update panel: shown while an update is required, or when an available one is opened (from
 * the line the shell shows for it, or from the update notification). A required update cannot be
 * put off.
 */
@Composable
internal fun AppUpdatePanel(
    versionGateState: MutableState<VersionGateState>,
    appUpdateState: MutableState<AppUpdateState>,
    authState: MutableState<AuthUiState>,
) {
    val gate = versionGateState.value
    if (!gate.updateAvailable || !(gate.updateRequired || gate.showDetails)) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val update = appUpdateState.value
    AlertDialog(
        onDismissRequest = { if (!gate.updateRequired) versionGateState.value = gate.copy(showDetails = false) },
        title = { Text(if (gate.updateRequired) "Wymagana aktualizacja aplikacji" else "Dostępna aktualizacja aplikacji") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Zainstalowana: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                Text("Nowa: ${gate.latestVersionName.orEmpty()} (${gate.latestVersionCode ?: "-"})")
                if (gate.changeLog.isNotBlank()) Text(gate.changeLog)
                Text("Plik: ${gate.apkFileName}, ${gate.sizeBytes} B", style = MaterialTheme.typography.bodySmall)
                Text("SHA-256: ${gate.sha256}", style = MaterialTheme.typography.bodySmall)
                update.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                listOfNotNull(update.message, update.progressLabel).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                update.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !update.updating, onClick = {
                val apkPath = update.downloadedApkPath
                if (apkPath != null) {
                    openDownloadedApk(context, apkPath, appUpdateState)
                } else {
                    scope.launch {
                        apkDownloadProgressUpdater(appUpdateState)(0f, "")
                        downloadAppUpdate(context, versionGateState, authState, appUpdateState)
                    }
                }
            }) { Text("Aktualizuj") }
        },
        dismissButton = if (gate.updateRequired) null else {
            { TextButton(onClick = { versionGateState.value = gate.copy(showDetails = false) }) { Text("Później") } }
        }
    )
}

/**
 * What the shell shows of the version gate, the admin dialogs and the parking report: the gate checks
 * the session at start (a kept session) and after each login, the tracking queue goes out under the
 * signed-in worker, an available update shows a line that opens the update panel.
 */
@Composable
internal fun FieldTools(
    currentUser: DemoUser,
    authState: MutableState<AuthUiState>,
    versionGateState: MutableState<VersionGateState>,
    authRepository: AuthRepository,
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    appScope: CoroutineScope,
    sessionPrefs: SharedPreferences,
    lastUserActivityAtMillis: MutableState<Long>,
    syntheticTestMode: Boolean,
    showCreateUserDialog: MutableState<Boolean>,
    createUserAccountState: MutableState<CreateUserAccountState>,
    showParkingBarrierDialog: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val appUpdateState = remember { mutableStateOf(AppUpdateState()) }
    val parkingBarrierState = remember { mutableStateOf(ParkingBarrierState()) }
    LaunchedEffect(currentUser.login, currentUser.sessionToken) {
        WorkTrackingStore(context).setWorkerIdentity(currentUser.login, currentUser.displayName, currentUser.role.name)
        checkAppVersion(currentUser.sessionToken, UpdateManifestStore(context), versionGateState)
    }
    val gate = versionGateState.value
    if (gate.updateAvailable && !gate.updateRequired && !gate.showDetails) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Dostępna aktualizacja: ${gate.latestVersionName.orEmpty()}", style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { versionGateState.value = gate.copy(showDetails = true) }) { Text("Szczegóły") }
        }
    }
    parkingBarrierState.value.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    AppUpdatePanel(versionGateState, appUpdateState, authState)
    CreateUserDialog(
        showCreateUserDialog, createUserAccountState, authRepository, currentUser, appScope, syntheticTestMode,
        localDatabaseRepository, backendRepository,
    )
    ParkingBarrierDialog(
        showParkingBarrierDialog, parkingBarrierState, currentUser, backendRepository, authState, appScope, syntheticTestMode,
        sessionPrefs, lastUserActivityAtMillis,
    )
}

/**
 * The actions the screen shown registered (the highest priority wins): its title opens them, and
 * choosing one or tapping outside closes them.
 */
@Composable
internal fun ContextualActionPanel(registry: ContextualActionPanelRegistry) {
    val active = registry.getActive() ?: return
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = reduceContextualActionPanelVisibility(expanded, ContextualActionPanelVisibilityEvent.TOGGLE) }) {
            Text(active.title)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = reduceContextualActionPanelVisibility(expanded, ContextualActionPanelVisibilityEvent.DISMISS) }
        ) {
            active.actions.forEach { action ->
                DropdownMenuItem(
                    text = { Text(action.label, fontWeight = if (action.primary) FontWeight.Bold else null) },
                    onClick = {
                        expanded = reduceContextualActionPanelVisibility(expanded, ContextualActionPanelVisibilityEvent.ACTION_SELECTED)
                        action.onClick()
                    }
                )
            }
        }
    }
}
