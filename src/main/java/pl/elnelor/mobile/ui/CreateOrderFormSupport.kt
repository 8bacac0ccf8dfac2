package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState
import pl.elnelor.mobile.data.CreateOrderAudioPhase
import pl.elnelor.mobile.data.CreateOrderAudioSuggestionDecision
import pl.elnelor.mobile.data.local.ManualOrderSyncState

/** The form's own check: what must be filled before the order may be saved. */
internal fun createOrderMissingRequiredFields(state: CreateOrderState, simplifiedMode: Boolean, relaxedValidation: Boolean): List<String> = buildList {
    if (state.street.isBlank()) add("ulica")
    if (state.buildingNumber.isBlank()) add("numer budynku")
    if (primaryDescriptionForCreateOrder(state, relaxedValidation).isBlank()) add("opis / zakres prac")
    if (!relaxedValidation && state.reportedBy.isBlank()) add("kto zgłasza")
    if (!relaxedValidation && simplifiedMode && state.contactPhone.isBlank()) add("telefon kontaktowy")
}

/** The accepted scope; with relaxed rules the additional information may stand in for it. */
internal fun primaryDescriptionForCreateOrder(snapshot: CreateOrderState, relaxedValidation: Boolean): String =
    snapshot.acceptedScope.trim().ifBlank { if (relaxedValidation) snapshot.placeDescription.trim() else "" }

internal fun reportedByForCreateOrder(snapshot: CreateOrderState, relaxedValidation: Boolean, currentUserLabel: String): String =
    snapshot.reportedBy.trim().ifBlank { if (relaxedValidation) currentUserLabel else "" }

internal fun serializeCreateOrderLocalContacts(contacts: List<CreateOrderLocalContactEntry>): String =
    if (contacts.isEmpty()) "" else createOrderLocalContactsJsonArray(contacts).toString()

/** Adds a phone to the list typed in the form (one per line or after a comma), once. */
internal fun mergeContactPhones(existing: String, phone: String): String =
    (existing.split('\n', ',').map(String::trim) + phone.trim()).filter(String::isNotBlank).distinct().joinToString(", ")

internal fun upsertCreateOrderLocalContact(
    contacts: List<CreateOrderLocalContactEntry>,
    localNumber: String,
    phoneNumber: String,
): List<CreateOrderLocalContactEntry> = contacts.filterNot { it.localNumber == localNumber } + CreateOrderLocalContactEntry(localNumber, phoneNumber)

internal fun ManualOrderSyncState.toCreateOrderStorageState(): CreateOrderStorageState = CreateOrderStorageState.valueOf(name)

/** Typing an address again drops the confirmed building; the list then follows what is typed. */
internal fun beginBuildingFilterEdit(
    confirmedBuildingAddress: MutableState<String?>,
    editBuildingSelection: MutableState<Boolean>,
    showBuildingSuggestions: MutableState<Boolean>,
) {
    confirmedBuildingAddress.value = null
    editBuildingSelection.value = true
    showBuildingSuggestions.value = false
}

internal fun confirmBuildingSelection(
    confirmedBuildingAddress: MutableState<String?>,
    editBuildingSelection: MutableState<Boolean>,
    showBuildingSuggestions: MutableState<Boolean>,
    building: BuildingItem,
) {
    confirmedBuildingAddress.value = building.address
    editBuildingSelection.value = false
    showBuildingSuggestions.value = false
}

internal fun buildingEmergencyCreateOrderLabel(building: BuildingItem): String =
    listOf(
        "Pogotowie: ${building.emergencyOperator.ifBlank { "brak danych" }}",
        building.emergencyBillingMode,
    ).filter { it.isNotBlank() }.joinToString(" • ")

@Composable
internal fun BuildingSuggestionContent(building: BuildingItem) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(building.address, fontWeight = FontWeight.SemiBold)
        Text(
            listOf(building.manager, building.branch).filter { it.isNotBlank() }.joinToString(" • "),
            color = Color(0xFF5F6C66),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
internal fun CreateOrderCategoryLabel(category: CreateOrderCategory) = Text(category.label)

@Composable
internal fun CreateOrderPriorityLabel(priority: CreateOrderPriority) = Text(priority.label)

@Composable
internal fun AssignedTechnicianLabel(technician: AssignedTechnician) = Text(technician.label)

@Composable
internal fun ReporterModeLabel(mode: ReporterMode) = Text(mode.label)

@Composable
internal fun ShowAdditionalSettingsLabel(showAdditionalSettings: MutableState<Boolean>) =
    Text(if (showAdditionalSettings.value) "Zwiń" else "Rozwiń")

@Composable
internal fun AssignToSelfLabel() = Text("Realizujemy sami")

@Composable
internal fun ForwardToManagerLabel() = Text("Przekaż do zarządcy")

@Composable
internal fun ManagerNameLabel() = Text("Zarządca")

@Composable
internal fun ManagerNamePlaceholder() = Text("Nazwa zarządcy lub osoby decyzyjnej")

/**
 * The recording card of the form: its state and limits, the recording buttons, the transcript and
 * each suggestion still waiting for a decision with its buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CreateOrderAudioIntakeSection(
    audioState: CreateOrderAudioIntakeState,
    maxAudioBytes: Long,
    maxAudioDurationSeconds: Long,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onPlayRecording: () -> Unit,
    onRecordAgain: () -> Unit,
    onDeleteRecording: () -> Unit,
    onSendForRecognition: () -> Unit,
    onAcceptSuggestion: (String) -> Unit,
    onEditSuggestion: (String) -> Unit,
    onRejectSuggestion: (String) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Nagranie zgłoszenia", fontWeight = FontWeight.Bold)
            Text(
                "Do ${maxAudioDurationSeconds / 60} min i ${maxAudioBytes / (1024L * 1024L)} MB." +
                    if (audioState.phase == CreateOrderAudioPhase.SENDING) " Wysłano ${audioState.uploadProgressBytes} z ${audioState.uploadTotalBytes} B." else "",
                style = MaterialTheme.typography.bodySmall
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CreateOrderAudioIntakeButtons(
                    state = audioState,
                    onStart = onStartRecording,
                    onStop = onStopRecording,
                    onPlay = onPlayRecording,
                    onRecordAgain = onRecordAgain,
                    onSendForRecognition = onSendForRecognition,
                    onDelete = onDeleteRecording,
                )
            }
            if (audioState.transcript.isNotBlank()) Text(audioState.transcript, style = MaterialTheme.typography.bodySmall)
            audioState.suggestions.filter { it.decision == CreateOrderAudioSuggestionDecision.PENDING }.forEach { suggestion ->
                Text("${suggestion.field.label}: ${suggestion.value}")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CreateOrderAudioSuggestionButtons(suggestion, onAcceptSuggestion, onEditSuggestion, onRejectSuggestion)
                }
            }
            audioState.message?.let { Text(it, color = Color(0xFF245C3A), style = MaterialTheme.typography.bodySmall) }
            audioState.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
