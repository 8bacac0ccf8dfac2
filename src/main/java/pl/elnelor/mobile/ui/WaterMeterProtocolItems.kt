package pl.elnelor.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterProtocolRecord

// The rows of the water-meter protocol dialog that WaterMeterProtocolDialogPaddingContent lays out.

private val waterMeterFieldLabels = mapOf(
    "oldMeterSerial" to "Stary wodomierz: numer seryjny",
    "oldMeterProductionDate" to "Stary wodomierz: data produkcji",
    "oldWaterType" to "Stary wodomierz: rodzaj wody",
    "oldSealNumber" to "Stara plomba",
    "newMeterSerial" to "Nowy wodomierz: numer seryjny",
    "newWaterType" to "Nowy wodomierz: rodzaj wody",
    "newSealNumber" to "Nowa plomba",
)

private val waterTypes = listOf("ZW" to "Zimna woda", "CW" to "Ciepła woda")

internal fun waterMeterFieldLabel(field: String): String = waterMeterFieldLabels[field] ?: field

internal fun formatProtocolBytes(bytes: Long): String = when {
    bytes >= 1024L * 1024L -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
    bytes >= 1024L -> "${bytes / 1024L} kB"
    else -> "$bytes B"
}

/** Keys of the dialog's LazyColumn: suggestions and history records never share one. */
internal val VisionSuggestionKey: (WaterMeterOcrSuggestion) -> Any = { suggestion -> "vision:${suggestion.id}" }

internal val HistoryKey: (WaterMeterProtocolRecord) -> Any = { record -> "history:${record.protocolId}" }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WaterMeterProtocolTopBar(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    TopAppBar(
        title = { Text("Protokół wymiany wodomierza") },
        actions = { TextButton(onClick = onDismiss, enabled = !saving.value) { Text("Zamknij") } },
    )
}

@Composable
internal fun ProtocolSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** A field of the protocol; a value taken from the photo analysis says so under it. */
@Composable
internal fun ProtocolTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    appliedSuggestion: WaterMeterOcrSuggestion?,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        supportingText = appliedSuggestion?.let { suggestion ->
            { Text("Z analizy zdjęć (${(suggestion.confidence * 100).toInt()}%)") }
        },
    )
}

@Composable
internal fun WaterTypeSelector(value: String, onValueChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        waterTypes.forEach { (code, label) ->
            FilterChip(selected = value == code, onClick = { onValueChange(code) }, label = { Text(label) })
        }
    }
}

@Composable
internal fun WaterMeterProtocolButtonLabel(savingState: MutableState<Boolean>) {
    Text(if (savingState.value) "Wysyłanie..." else "Wyślij zdjęcia i odczytaj dane")
}

@Composable
internal fun BuildingSelectionItem(
    selectedAddress: MutableState<String>,
    selectedBuildingId: MutableState<String>,
    organizationBuildings: List<BuildingItem>,
    preparedBuildingSuggestions: List<BuildingItem>,
    unitNumberState: MutableState<String>,
    protocolDateState: MutableState<String>,
) {
    ProtocolSection("Budynek i lokal") {
        OutlinedTextField(
            value = selectedAddress.value,
            onValueChange = {
                selectedAddress.value = it
                selectedBuildingId.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Adres budynku") },
            singleLine = true,
        )
        // The prepared suggestions come first, then the buildings whose address holds the typed text.
        val query = selectedAddress.value.trim()
        (preparedBuildingSuggestions + organizationBuildings.filter { query.isNotBlank() && it.address.contains(query, ignoreCase = true) })
            .distinctBy { it.id }
            .filterNot { it.id == selectedBuildingId.value }
            .take(5)
            .forEach { building ->
                TextButton(onClick = {
                    selectedAddress.value = building.address
                    selectedBuildingId.value = building.id
                }) { Text(building.address) }
            }
        ProtocolTextField(unitNumberState.value, { unitNumberState.value = it }, "Numer lokalu", null)
        ProtocolTextField(protocolDateState.value, { protocolDateState.value = it }, "Data protokołu (RRRR-MM-DD)", null)
    }
}

@Composable
internal fun PhotoItem(
    photos: MutableState<List<WaterMeterPhotoSlot>>,
    photoLimit: Long,
    photoBytes: Long,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    saving: MutableState<Boolean>,
    protocolId: MutableState<String>,
    previewSlotId: MutableState<String?>,
    uploadedPhotoIds: MutableState<Map<String, String>>,
) {
    ProtocolSection("Zdjęcia") {
        val totalBytes = photos.value.sumOf { it.attachment.sizeBytes }
        Text(
            "${photos.value.size} / $photoLimit zdjęć • ${formatProtocolBytes(totalBytes)} / ${formatProtocolBytes(photoBytes)}",
            style = MaterialTheme.typography.bodySmall,
        )
        if (protocolId.value.isNotBlank()) {
            Text("Szkic protokołu: ${protocolId.value}", style = MaterialTheme.typography.bodySmall)
        }
        photos.value.forEach { slot ->
            // A photo the server holds stays: only photos not yet sent can be taken out.
            val uploaded = uploadedPhotoIds.value.containsKey(slot.id)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${slot.label} (${formatProtocolBytes(slot.attachment.sizeBytes)})${if (uploaded) " • wysłane" else ""}",
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { previewSlotId.value = slot.id }) { Text("Podgląd") }
                TextButton(
                    onClick = { photos.value = photos.value.filterNot { it.id == slot.id } },
                    enabled = !uploaded && !saving.value,
                ) { Text("Usuń") }
            }
        }
        OutlinedButton(
            onClick = { launcher.launch(arrayOf("image/*")) },
            enabled = !saving.value && photos.value.size < photoLimit,
        ) { Text("Dodaj zdjęcia") }
    }
}

@Composable
internal fun ProgressItem(progress: Float) {
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
}

@Composable
internal fun StatusMessageItem(status: String) {
    Text(status, color = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun ErrorMessageItem(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun UploadResultsItem(uploadResults: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        uploadResults.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun VisionStatusItem(visionStatus: String) {
    Text(visionStatus, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun VisionSuggestionsItem(
    suggestions: MutableState<List<WaterMeterOcrSuggestion>>,
    appliedSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    conflictSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
) {
    Text(
        "Propozycje z analizy: ${suggestions.value.size} • zastosowane: ${appliedSuggestionsState.value.size} • " +
            "różne od wpisanych: ${conflictSuggestionsState.value.size}",
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
internal fun ConflictReviewItem(
    createdProtocolIdState: MutableState<String>,
    isSavingState: MutableState<Boolean>,
    visionDraftIdsState: MutableState<List<String>>,
    reviewDialogVisibleState: MutableState<Boolean>,
) {
    // Only an analysed protocol has something to review.
    if (visionDraftIdsState.value.isNotEmpty()) {
        OutlinedButton(
            onClick = { reviewDialogVisibleState.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSavingState.value && createdProtocolIdState.value.isNotBlank(),
        ) { Text("Sprawdź analizę zdjęć") }
    }
}

@Composable
internal fun VisionSuggestionItem(
    visionSuggestion: WaterMeterOcrSuggestion,
    oldSerialState: MutableState<String>,
    oldManufactureDateState: MutableState<String>,
    oldWaterTypeState: MutableState<String>,
    oldSealNumberState: MutableState<String>,
    newSerialState: MutableState<String>,
    newWaterTypeState: MutableState<String>,
    newSealNumberState: MutableState<String>,
    editingSuggestionIdState: MutableState<String?>,
    editingSuggestionValueState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    appliedSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
    visionSuggestionsState: MutableState<List<WaterMeterOcrSuggestion>>,
) {
    val target = when (visionSuggestion.field) {
        "oldMeterSerial" -> oldSerialState
        "oldMeterProductionDate" -> oldManufactureDateState
        "oldWaterType" -> oldWaterTypeState
        "oldSealNumber" -> oldSealNumberState
        "newMeterSerial" -> newSerialState
        "newWaterType" -> newWaterTypeState
        "newSealNumber" -> newSealNumberState
        else -> null
    }
    val applied = appliedSuggestionsState.value.any { it.id == visionSuggestion.id }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${waterMeterFieldLabel(visionSuggestion.field)}: ${visionSuggestion.value}", style = MaterialTheme.typography.titleSmall)
            Text(
                "Pewność ${(visionSuggestion.confidence * 100).toInt()}% • ${visionSuggestion.reason}",
                style = MaterialTheme.typography.bodySmall,
            )
            if (target != null && target.value.isNotBlank() && !applied) {
                Text("W formularzu: ${target.value}", color = MaterialTheme.colorScheme.error)
            }
            if (editingSuggestionIdState.value == visionSuggestion.id) {
                OutlinedTextField(
                    value = editingSuggestionValueState.value,
                    onValueChange = { editingSuggestionValueState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Poprawiona wartość") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = {
                        val corrected = editingSuggestionValueState.value.trim()
                        if (corrected.isBlank()) {
                            errorMessageState.value = "Poprawiona wartość nie może być pusta."
                        } else {
                            visionSuggestionsState.value = visionSuggestionsState.value.map {
                                if (it.id == visionSuggestion.id) it.copy(value = corrected) else it
                            }
                            editingSuggestionIdState.value = null
                        }
                    }) { Text("Zapisz") }
                    TextButton(onClick = { editingSuggestionIdState.value = null }) { Text("Anuluj") }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            val state = target ?: return@Button
                            // Old seals add up to a list; every other field takes the value.
                            state.value = when (visionSuggestion.field) {
                                "oldSealNumber" -> (state.value.split(',').map { it.trim() }.filter { it.isNotBlank() } + visionSuggestion.value)
                                    .distinct().joinToString(", ")
                                "oldWaterType", "newWaterType" -> visionSuggestion.value.uppercase(Locale.ROOT)
                                else -> visionSuggestion.value
                            }
                            appliedSuggestionsState.value = appliedSuggestionsState.value + visionSuggestion
                        },
                        enabled = target != null && !applied,
                    ) { Text(if (applied) "Zastosowano" else "Zastosuj") }
                    TextButton(onClick = {
                        editingSuggestionIdState.value = visionSuggestion.id
                        editingSuggestionValueState.value = visionSuggestion.value
                    }) { Text("Popraw") }
                    TextButton(onClick = {
                        visionSuggestionsState.value = visionSuggestionsState.value.filterNot { it.id == visionSuggestion.id }
                    }) { Text("Odrzuć") }
                }
            }
        }
    }
}

@Composable
internal fun ActionsItem(
    createdProtocolIdState: MutableState<String>,
    selectedAddress: MutableState<String>,
    selectedBuildingId: MutableState<String>,
    unitNumberState: MutableState<String>,
    protocolDateState: MutableState<String>,
    oldSerialState: MutableState<String>,
    oldManufactureDateState: MutableState<String>,
    oldSealNumberState: MutableState<String>,
    newSerialState: MutableState<String>,
    newSealNumberState: MutableState<String>,
    scope: CoroutineScope,
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    finalizeIdempotencyKeyState: MutableState<String>,
    oldWaterTypeState: MutableState<String>,
    newWaterTypeState: MutableState<String>,
    context: Context,
    draftIdempotencyKeyState: MutableState<String>,
    isSavingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    progressState: MutableState<Float>,
    statusMessageState: MutableState<String?>,
    historyState: MutableState<List<WaterMeterProtocolRecord>>,
    uploadedPhotoUrisState: MutableState<Set<String>>,
    uploadedPhotoIdsState: MutableState<Map<String, String>>,
) {
    val finalizeAction = remember(scope, backendRepository, requesterLogin, requesterRole, context) {
        WaterMeterProtocolFinalizeAction(scope, createdProtocolIdState, errorMessageState, selectedAddress, selectedBuildingId, unitNumberState, protocolDateState, oldSerialState, oldManufactureDateState, oldSealNumberState, newSerialState, newSealNumberState, isSavingState, progressState, statusMessageState, context, backendRepository, requesterLogin, requesterRole, finalizeIdempotencyKeyState, oldWaterTypeState, newWaterTypeState, historyState, draftIdempotencyKeyState, uploadedPhotoUrisState, uploadedPhotoIdsState)
    }
    // A protocol is finalized from its draft, which the photo upload creates.
    Button(
        onClick = finalizeAction,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isSavingState.value && createdProtocolIdState.value.isNotBlank(),
    ) { Text("Zatwierdź protokół i utwórz PDF") }
}

@Composable
internal fun HistoryHeaderItem() {
    Text("Historia protokołów", style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun HistoryEmptyItem() {
    Text("Brak zapisanych protokołów.", style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun HistoryItemContent(
    protocolRecord: WaterMeterProtocolRecord,
    scope: CoroutineScope,
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    context: Context,
    statusMessageState: MutableState<String?>,
    errorMessageState: MutableState<String?>,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${protocolRecord.protocolDate} • ${protocolRecord.buildingAddress}, lok. ${protocolRecord.unitNumber}",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                "Stary ${protocolRecord.oldMeterSerialNumber} → nowy ${protocolRecord.newMeterSerialNumber}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "${protocolRecord.status} • zdjęcia: ${protocolRecord.photos.size} • ${protocolRecord.performedBy}",
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = {
                    scope.launch {
                        saveWaterMeterProtocolPdf(backendRepository, requesterLogin, requesterRole, context, protocolRecord.protocolId, protocolRecord.pdfDownloadUrl, statusMessageState, errorMessageState)
                    }
                },
                enabled = protocolRecord.pdfDownloadUrl.isNotBlank(),
            ) { Text("Pobierz PDF") }
        }
    }
}
