/*
 * Renders the employee screen that starts and stops work tracking, edits the active order id and
 * shows queued events, sync status, a GPS check result and a diagnostics log. Every number and
 * text here is read from WorkTrackingStore into Compose state at first composition and read again
 * after button actions, because nothing here observes the store for changes. Starting and stopping
 * go through WorkTrackingService. Syncing and the GPS check run in coroutines on the screen's
 * scope and write their results straight into the state holders passed to them. Actions that need
 * location first check permission and, if it is missing, only ask for it, so the user must press
 * again after granting.
 */
package pl.elnelor.mobile.ui.employee

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import pl.elnelor.mobile.tracking.WorkTrackingService
import pl.elnelor.mobile.tracking.WorkTrackingStore
import pl.elnelor.mobile.tracking.WorkTrackingSyncClient

/**
 * Wraps the content in a Scaffold with a text-only top bar; the inner padding keeps the content
 * clear of that bar.
 */
@Composable
fun EmployeeTrackingApp() {
    Scaffold(
        topBar = {
            RoleBackHeader(title = "Tryb pracownika")
        }
    ) { innerPadding ->
        EmployeeTrackingContent(modifier = Modifier.padding(innerPadding))
    }
}

@Composable
fun EmployeeTrackingContent(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps one store and one sync client for this composition, and both are built on the
    // application context rather than the activity's.
    val store = remember { WorkTrackingStore(context.applicationContext) }
    val syncClient = remember { WorkTrackingSyncClient(context.applicationContext) }
    // Jobs launched on this scope are cancelled when the content leaves composition, so a sync or
    // GPS check still running then is dropped.
    val coroutineScope = rememberCoroutineScope()

    // Initial values are read synchronously from the store during the first composition; the
    // LaunchedEffect below reads them all again.
    var trackingEnabled by remember { mutableStateOf(store.isTrackingEnabled()) }
    // The State object is kept beside its delegated var so it can be handed to the suspend
    // helpers, which set its value when their work ends.
    val pendingCountState = remember { mutableStateOf(store.pendingCount()) }
    var pendingCount by pendingCountState
    var activeOrderId by remember { mutableStateOf(store.activeOrderId()) }
    // orderInput is the text field's draft and can differ from activeOrderId until the save button
    // stores it.
    var orderInput by remember { mutableStateOf(store.activeOrderId()) }
    val syncStatusState = remember { mutableStateOf("") }
    var syncStatus by syncStatusState
    val geoportalStatusState = remember { mutableStateOf("") }
    var geoportalStatus by geoportalStatusState
    val diagnosticsTextState = remember { mutableStateOf(store.recentDiagnostics()) }
    var diagnosticsText by diagnosticsTextState
    // Rebuilt on every recomposition; on API 33 and above it holds three permissions, below that
    // only the two location ones.
    val locationPermissions = buildList {
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    // Either fine or coarse location is enough to start tracking.
    fun hasBasicLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    // The result map is ignored: whatever the user chose, the callback only re-reads tracking
    // state and pending count, and the action that asked for permission is not resumed.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        trackingEnabled = store.isTrackingEnabled()
        pendingCount = store.pendingCount()
    }

    // Keyed on Unit, so it runs once when the content enters composition and refreshes every
    // field, including the draft order id.
    LaunchedEffect(Unit) {
        trackingEnabled = store.isTrackingEnabled()
        pendingCount = store.pendingCount()
        activeOrderId = store.activeOrderId()
        orderInput = activeOrderId
        diagnosticsText = store.recentDiagnostics()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = if (trackingEnabled) "Praca aktywna" else "Poza praca",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        // The session id is read during composition and held in no state, so it changes on screen
        // only when some other state change causes recomposition.
        Text(
            text = "Sesja: ${store.activeSessionId() ?: "brak"}",
            style = MaterialTheme.typography.bodyLarge
        )
        // A blank id, including the empty string set by the clear and stop buttons, shows the
        // fallback text.
        Text(
            text = "Aktywne zlecenie: ${activeOrderId.ifBlank { "brak" }}",
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = "Zdarzenia oczekujace lokalnie: $pendingCount",
            style = MaterialTheme.typography.bodyLarge
        )
        if (syncStatus.isNotBlank()) {
            Text(
                text = syncStatus,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Text(
            text = "Aplikacja zapisuje zdarzenia pracy i lekki punkt lokalizacji co 5 minut. Dane ida do lokalnej kolejki i moga byc wyslane do backendu.",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = orderInput,
            onValueChange = { orderInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("ID aktywnego zlecenia") },
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Enabled only while tracking is on. After writing, the id is read back from the store
            // instead of copied from orderInput, so the label shows what the store holds; count
            // and log are re-read too.
            Button(
                onClick = {
                    store.setActiveOrderId(orderInput)
                    activeOrderId = store.activeOrderId()
                    pendingCount = store.pendingCount()
                    diagnosticsText = store.recentDiagnostics()
                },
                modifier = Modifier.weight(1f),
                enabled = trackingEnabled
            ) {
                Text("Zapisz zlecenie")
            }

            // Empties both the draft and the stored id, then sets the label to empty locally
            // without reading it back.
            OutlinedButton(
                onClick = {
                    orderInput = ""
                    store.setActiveOrderId("")
                    activeOrderId = ""
                    pendingCount = store.pendingCount()
                    diagnosticsText = store.recentDiagnostics()
                },
                modifier = Modifier.weight(1f),
                enabled = trackingEnabled
            ) {
                Text("Wyczysc")
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Without fine or coarse location the press only requests permissions and returns, so
            // tracking starts on a later press. trackingEnabled is set to true directly rather
            // than re-read from the store.
            Button(
                onClick = {
                    if (!hasBasicLocationPermission(context)) {
                        permissionLauncher.launch(locationPermissions)
                        return@Button
                    }
                    WorkTrackingService.start(context)
                    trackingEnabled = true
                    activeOrderId = store.activeOrderId()
                    pendingCount = store.pendingCount()
                    diagnosticsText = store.recentDiagnostics()
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Rozpocznij")
            }

            // Clears the displayed order id and draft on screen only; nothing here writes an empty
            // id to the store, so later store reads decide what the label shows.
            OutlinedButton(
                onClick = {
                    WorkTrackingService.stop(context)
                    trackingEnabled = false
                    activeOrderId = ""
                    orderInput = ""
                    pendingCount = store.pendingCount()
                    diagnosticsText = store.recentDiagnostics()
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Zatrzymaj")
            }
        }

        // Requests the full permission set at any time, for example to add fine location after
        // only coarse was allowed.
        OutlinedButton(
            onClick = {
                permissionLauncher.launch(locationPermissions)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Uprawnienia lokalizacji")
        }

        // Same permission gate as the start button; the status message tells the user why no
        // position was checked.
        OutlinedButton(
            onClick = {
                if (!hasBasicLocationPermission(context)) {
                    geoportalStatus = "Najpierw nadaj uprawnienia lokalizacji."
                    permissionLauncher.launch(locationPermissions)
                    return@OutlinedButton
                }
                geoportalStatus = "Pobieram aktualny GPS..."
                coroutineScope.launch {
                    // The in-progress text is set before launching; the helper receives the State
                    // holder itself so it can replace that text when it finishes.
                    updateGeoportalStatus(context, geoportalStatusState)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Sprawdz GPS w Geoportalu")
        }
        if (geoportalStatus.isNotBlank()) {
            Text(
                text = geoportalStatus,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The count and log are refreshed from the store only after updateSyncTracking's sync
        // returns, not when the sync starts.
        OutlinedButton(
            onClick = {
                syncStatus = "Synchronizacja..."
                coroutineScope.launch {
                    // Passing holders instead of current values lets the suspend helper update the
                    // screen; each press launches a separate coroutine, with no guard against one
                    // already running.
                    updateSyncTracking(
                        syncClient = syncClient,
                        store = store,
                        syncStatus = syncStatusState,
                        pendingCount = pendingCountState,
                        diagnosticsText = diagnosticsTextState,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Synchronizuj teraz")
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Changes the store receives from elsewhere while this screen is open appear only
            // after this refresh or another action that re-reads it.
            OutlinedButton(
                onClick = {
                    pendingCount = store.pendingCount()
                    diagnosticsText = store.recentDiagnostics()
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Odswiez diagnostyke")
            }

            // The log is read back after clearing, so the text shows whatever the store returns
            // rather than assuming it is empty.
            OutlinedButton(
                onClick = {
                    store.clearDiagnostics()
                    diagnosticsText = store.recentDiagnostics()
                },
                modifier = Modifier.weight(1f)
            ) {
                Text("Wyczysc log")
            }
        }

        Text(
            text = "Log GPS / synchronizacji",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = diagnosticsText,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The title bar of the employee mode.
 */
@Composable
private fun RoleBackHeader(title: String) {
    // The 20dp horizontal padding matches the content column's 20dp padding, so the title lines up
    // with the content below.
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold
    )
}
