package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.ParkingBarrierMailCommandResponse
import pl.elnelor.mobile.data.ParkingCommandApiException
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.data.parkingBarrierFailureMessage

internal fun setCreateUserAccountState(createUserAccountState: MutableState<CreateUserAccountState>, value: CreateUserAccountState) {
    createUserAccountState.value = value
}

internal fun setShowCreateUserDialog(showCreateUserDialog: MutableState<Boolean>, value: Boolean) {
    showCreateUserDialog.value = value
}

@Composable
private fun DialogField(label: String, value: String, password: Boolean = false, onValueChange: (String) -> Unit) =
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )

/**
 * ADMIN: a new account with a temporary password; the server makes it a PENDING user that changes the
 * password at the first login.
 */
@Composable
internal fun CreateUserDialog(
    showCreateUserDialog: MutableState<Boolean>,
    createUserAccountState: MutableState<CreateUserAccountState>,
    authRepository: AuthRepository,
    actor: DemoUser,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
) {
    if (!showCreateUserDialog.value) return
    val context = LocalContext.current
    val state = createUserAccountState.value
    AlertDialog(
        onDismissRequest = { if (!state.saving) setShowCreateUserDialog(showCreateUserDialog, false) },
        title = { Text("Dodaj nowe konto użytkownika") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DialogField("Login", state.login) { createUserAccountState.value = createUserAccountState.value.copy(login = it) }
                DialogField("Imię i nazwisko", state.displayName) { createUserAccountState.value = createUserAccountState.value.copy(displayName = it) }
                DialogField("Hasło startowe", state.temporaryPassword, password = true) {
                    createUserAccountState.value = createUserAccountState.value.copy(temporaryPassword = it)
                }
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !state.saving, onClick = {
                appScope.launch {
                    createUserAndReport(
                        state, createUserAccountState, authRepository, actor, context, appScope, syntheticTestMode,
                        localDatabaseRepository, backendRepository, showCreateUserDialog,
                    )
                }
            }) { Text("Dodaj konto") }
        },
        dismissButton = { TextButton(onClick = { setShowCreateUserDialog(showCreateUserDialog, false) }) { Text("Anuluj") } },
    )
}

/**
 * ADMIN: the e-mail that asks for the parking barrier to be opened. Each opening starts a new report
 * stamped with the time it was opened.
 */
@Composable
internal fun ParkingBarrierDialog(
    showParkingBarrierDialog: MutableState<Boolean>,
    parkingBarrierState: MutableState<ParkingBarrierState>,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    authState: MutableState<AuthUiState>,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    sessionPrefs: SharedPreferences,
    lastUserActivityAtMillis: MutableState<Long>,
) {
    if (!showParkingBarrierDialog.value) return
    LaunchedEffect(Unit) {
        parkingBarrierState.value = ParkingBarrierState(reportedAt = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
    }
    val state = parkingBarrierState.value
    fun edit(change: ParkingBarrierState.() -> ParkingBarrierState) {
        parkingBarrierState.value = parkingBarrierState.value.change()
    }
    AlertDialog(
        onDismissRequest = { if (!state.saving) showParkingBarrierDialog.value = false },
        title = { Text("Bieg parkingowy baz") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Zgłoszenie z ${state.reportedAt}", style = MaterialTheme.typography.bodySmall)
                DialogField("Telefon kontaktowy", state.contactPhone) { edit { copy(contactPhone = it) } }
                DialogField("Numer rejestracyjny", state.vehicleRegistration) { edit { copy(vehicleRegistration = it) } }
                DialogField("Dlaczego nie można wyjechać", state.unableToExitReason) { edit { copy(unableToExitReason = it) } }
                Row(
                    modifier = Modifier.toggleable(value = state.confirmed, onValueChange = { edit { copy(confirmed = it) } }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = state.confirmed, onCheckedChange = null)
                    Text("Potwierdzam zgłoszenie (wysyłka naprawdę)")
                }
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !state.saving, onClick = {
                val snapshot = parkingBarrierState.value
                parkingBarrierState.value = snapshot.copy(saving = true, message = null, error = null)
                appScope.launch(Dispatchers.IO) {
                    sendParkingBarrierMail(
                        snapshot, currentUser.canUseParkingBarrier, currentUser, backendRepository, authState, syntheticTestMode,
                        sessionPrefs, lastUserActivityAtMillis, parkingBarrierState, showParkingBarrierDialog,
                    )
                }
            }) { Text("Wyślij zgłoszenie") }
        },
        dismissButton = { TextButton(onClick = { showParkingBarrierDialog.value = false }) { Text("Zamknij") } },
    )
}

/**
 * The dialog closes; the shell shows what the server did with the report.
 */
internal fun showParkingBarrierResponse(
    response: ParkingBarrierMailCommandResponse,
    parkingBarrierState: MutableState<ParkingBarrierState>,
    showParkingBarrierDialog: MutableState<Boolean>,
) {
    parkingBarrierState.value = parkingBarrierState.value.copy(
        saving = false,
        error = null,
        message = if (response.dryRun) {
            "Zgłoszenie parkingowe zapisane bez wysyłki (${response.mailLogId})."
        } else {
            "Zgłoszenie parkingowe przekazane (${response.mailLogId})."
        },
    )
    showParkingBarrierDialog.value = false
}

internal fun showParkingBarrierError(error: Throwable, parkingBarrierState: MutableState<ParkingBarrierState>) {
    parkingBarrierState.value = parkingBarrierState.value.copy(
        saving = false,
        message = null,
        error = (error as? ParkingCommandApiException)?.let { parkingBarrierFailureMessage(it.failureCode) }
            ?: error.message
            ?: "Nie udało się przekazać zgłoszenia parkingowego.",
    )
}
