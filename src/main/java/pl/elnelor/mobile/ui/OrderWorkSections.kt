package pl.elnelor.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import pl.elnelor.mobile.data.OpenOrderItem

// The forms of the work on an order that the open order's details show: the next step, the meeting reminder,
// the technician's protocol, the tenant SMS editor, the standalone offer and the feedback note.

@Composable
internal fun SmsApprovalTextField(label: String, value: String, onValueChange: (String) -> Unit, onVoiceClick: () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        trailingIcon = { IconButton(onClick = onVoiceClick) { Icon(Icons.Filled.Mic, contentDescription = "Dyktuj: $label") } },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The tenant-approval SMS as drafted from the order, each part editable, and its send. */
@Composable
internal fun TenantApprovalSmsDialog(
    tenantApprovalSmsDraft: MutableState<TenantApprovalSmsDraft?>,
    onDictationRequest: (TenantApprovalSmsField) -> Unit,
    onSend: (TenantApprovalSmsDraft) -> Unit,
) {
    val draft = tenantApprovalSmsDraft.value ?: return
    val onChange: (TenantApprovalSmsDraft) -> Unit = { tenantApprovalSmsDraft.value = it }
    AlertDialog(
        onDismissRequest = { tenantApprovalSmsDraft.value = null },
        confirmButton = { Button(onClick = { onSend(draft) }, enabled = draft.phone.isNotBlank()) { Text("Wyślij SMS") } },
        dismissButton = { TextButton(onClick = { tenantApprovalSmsDraft.value = null }) { Text("Anuluj") } },
        title = { Text("Zgoda SMS: ${draft.phone.ifBlank { "brak telefonu" }}") },
        text = {
            LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Text("${draft.addressLine} ${draft.localLine}".trim()) }
                item { with(WorkScopeSmsItem(draft, onChange, onDictationRequest)) { Content() } }
                item { with(PreliminaryFindingsSmsItem(draft, onChange, onDictationRequest)) { Content() } }
                item { with(CostEstimateSmsItem(draft, onChange, onDictationRequest)) { Content() } }
                item { with(CostBasisSmsItem(draft, onChange, onDictationRequest)) { Content() } }
                item { with(DeviationsSmsItem(draft, onChange, onDictationRequest)) { Content() } }
            }
        },
    )
}

private val technicianFieldLabels = listOf(
    TechnicianInputField.WORKING_TIME to "Czas pracy",
    TechnicianInputField.MATERIAL to "Materiał",
    TechnicianInputField.FINDINGS to "Ustalenia",
    TechnicianInputField.WORK_DONE to "Co zrobiono",
    TechnicianInputField.CASH_COLLECTED to "Pobrana gotówka",
    TechnicianInputField.INVOICE_DATA to "Dane do faktury",
    TechnicianInputField.PHOTOS_INFO to "Opis zdjęć",
)

internal fun TechnicianNoteState.valueOf(field: TechnicianInputField): String = when (field) {
    TechnicianInputField.WORKING_TIME -> workingTime
    TechnicianInputField.MATERIAL -> material
    TechnicianInputField.FINDINGS -> findings
    TechnicianInputField.WORK_DONE -> workDone
    TechnicianInputField.CASH_COLLECTED -> cashCollected
    TechnicianInputField.INVOICE_DATA -> invoiceData
    else -> photosInfo
}

internal fun TechnicianNoteState.with(field: TechnicianInputField, value: String): TechnicianNoteState = when (field) {
    TechnicianInputField.WORKING_TIME -> copy(workingTime = value)
    TechnicianInputField.MATERIAL -> copy(material = value)
    TechnicianInputField.FINDINGS -> copy(findings = value)
    TechnicianInputField.WORK_DONE -> copy(workDone = value)
    TechnicianInputField.CASH_COLLECTED -> copy(cashCollected = value)
    TechnicianInputField.INVOICE_DATA -> copy(invoiceData = value)
    else -> copy(photosInfo = value)
}

/**
 * The technician's protocol: a visit note (the findings) or the order's close with all fields,
 * files picked or taken and sent as attachments. Who may edit assignments sees what the order
 * already holds.
 */
@Composable
internal fun TechnicianFormCard(
    noteState: TechnicianNoteState,
    autoApproveOnSave: Boolean,
    existingValues: Map<TechnicianInputField, String>,
    canEditAssignment: Boolean,
    onNoteChange: (TechnicianNoteState) -> Unit,
    onDictationRequest: (TechnicianInputField) -> Unit,
    onAttachmentsRequest: () -> Unit,
    onCameraCaptureRequest: () -> Unit,
    onVideoCaptureRequest: () -> Unit,
    onUploadFiles: () -> Unit,
    onSaveVisitNote: () -> Unit,
    onSave: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Protokół (klient)", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(TechnicianSaveMode.VISIT_NOTE, TechnicianSaveMode.CLOSE_ORDER).forEach { mode ->
                    FilterChip(selected = noteState.saveMode == mode, onClick = { onNoteChange(noteState.copy(saveMode = mode)) }, label = { Text(mode.label) })
                }
            }
            Text(noteState.saveMode.description, style = MaterialTheme.typography.bodySmall)
            if (canEditAssignment && existingValues.isNotEmpty()) {
                Text(existingValues.entries.joinToString("\n") { (field, value) -> "${technicianFieldLabels.first { it.first == field }.second}: $value" },
                    style = MaterialTheme.typography.bodySmall)
            }
            val fields = if (noteState.saveMode == TechnicianSaveMode.CLOSE_ORDER) technicianFieldLabels
            else technicianFieldLabels.filter { it.first == TechnicianInputField.FINDINGS }
            if (noteState.saveMode != TechnicianSaveMode.UNSELECTED) fields.forEach { (field, label) ->
                SmsApprovalTextField(label, noteState.valueOf(field), { onNoteChange(noteState.with(field, it)) }) { onDictationRequest(field) }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onAttachmentsRequest) { Text("Wybierz pliki") }
                OutlinedButton(onClick = onCameraCaptureRequest) { Text("Zdjęcie") }
                OutlinedButton(onClick = onVideoCaptureRequest) { Text("Wideo") }
                OutlinedButton(onClick = onUploadFiles, enabled = noteState.selectedAttachments.isNotEmpty() && !noteState.saving) {
                    Text("Wyślij pliki (${noteState.selectedAttachments.size})")
                }
            }
            if (noteState.uploadedAttachments.isNotEmpty()) {
                Text("Wysłane: " + noteState.uploadedAttachments.joinToString { it.originalName }, style = MaterialTheme.typography.bodySmall)
            }
            noteState.uploadProgress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
            noteState.uploadStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            noteState.saveMessage?.let { Text(it) }
            noteState.saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when (noteState.saveMode) {
                TechnicianSaveMode.VISIT_NOTE -> Button(onClick = onSaveVisitNote, enabled = !noteState.saving) { Text("Zapisz notatkę") }
                TechnicianSaveMode.CLOSE_ORDER -> Button(onClick = onSave, enabled = !noteState.saving) {
                    Text(if (autoApproveOnSave) "Zakończ zlecenie" else "Zakończ i wyślij do zatwierdzenia")
                }
                TechnicianSaveMode.UNSELECTED -> Unit
            }
        }
    }
}

/** "Co dalej": the admin picks the next step; the fields a step needs follow it. */
@Composable
internal fun NextStepSection(
    key: String,
    initialLocalNumber: String,
    initialContactPhone: String,
    saving: Boolean,
    onSave: (AdminNextStepSubmission) -> Unit,
    onOpenStandaloneOffer: (() -> Unit)? = null,
) {
    var option by remember(key) { mutableStateOf(AdminNextStepOption.OTHER) }
    var comment by remember(key) { mutableStateOf("") }
    var waitingFor by remember(key) { mutableStateOf("") }
    var scheduledAt by remember(key) { mutableStateOf("") }
    var localNumber by remember(key) { mutableStateOf(initialLocalNumber) }
    var contactPhone by remember(key) { mutableStateOf(initialContactPhone) }
    var detailScope by remember(key) { mutableStateOf("") }
    var plannedPrice by remember(key) { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Co dalej", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AdminNextStepOption.entries.forEach { entry ->
                    FilterChip(selected = option == entry, onClick = { option = entry }, label = { Text(entry.label) })
                }
            }
            val field: @Composable (String, String, (String) -> Unit) -> Unit = { label, value, onChange ->
                OutlinedTextField(value, onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
            }
            if (option == AdminNextStepOption.WAIT_APPROVAL) field("Od kogo czekamy na akceptację", waitingFor) { waitingFor = it }
            if (option == AdminNextStepOption.OBSERVATION) field("Kiedy umówiono obserwację", scheduledAt) { scheduledAt = it }
            if (option == AdminNextStepOption.OBSERVATION || option == AdminNextStepOption.CONTACT_TENANT) field("Numer lokalu", localNumber) { localNumber = it }
            if (option == AdminNextStepOption.CONTACT_TENANT) field("Telefon", contactPhone) { contactPhone = it }
            if (option == AdminNextStepOption.CONTACT_TENANT || option == AdminNextStepOption.WAIT_APPROVAL) field("Zakres / opis", detailScope) { detailScope = it }
            if (option == AdminNextStepOption.WAIT_APPROVAL || option == AdminNextStepOption.FURTHER_WORK) field("Planowana cena", plannedPrice) { plannedPrice = it }
            field("Komentarz", comment) { comment = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        onSave(AdminNextStepSubmission(option.stepValue, comment, option.forceCloseOrder, waitingFor, option.closeFollowUpValue,
                            scheduledAt, localNumber, contactPhone, detailScope, plannedPrice))
                    },
                    enabled = !saving,
                ) { Text("Zapisz") }
                if (option == AdminNextStepOption.SEND_OFFER && onOpenStandaloneOffer != null) OutlinedButton(onClick = onOpenStandaloneOffer) { Text("Oferta e-mail") }
            }
        }
    }
}

/** The text of a meeting time in the form, read in the phone's zone; null when it is not one. */
internal fun parseMeetingTriggerAtMillis(scheduledAt: String): Long? = runCatching {
    LocalDateTime.parse(scheduledAt.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}.getOrNull()?.takeIf { it > System.currentTimeMillis() }

/** A meeting on the order: its time and what to remember; a time in the future also sets the alarm. */
@Composable
internal fun MeetingReminderSection(item: OpenOrderItem, onSave: (scheduledAt: String, reminder: String, triggerAtMillis: Long?) -> Unit) {
    var scheduledAt by remember(item.id) { mutableStateOf(item.actionDate) }
    var reminder by remember(item.id) { mutableStateOf(item.reminder) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Przypomnienie o spotkaniu", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            OutlinedTextField(scheduledAt, { scheduledAt = it }, label = { Text("Termin (rrrr-mm-dd gg:mm)") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(reminder, { reminder = it }, label = { Text("Przypomnienie") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = { onSave(scheduledAt, reminder, parseMeetingTriggerAtMillis(scheduledAt)) }) { Text("Zapisz przypomnienie") }
        }
    }
}

/** An offer mailed on its own, without a next-step decision. */
@Composable
internal fun StandaloneOfferDialog(
    item: OpenOrderItem,
    saving: Boolean,
    message: String?,
    error: String?,
    onDismiss: () -> Unit,
    onSend: (AdminNextStepSubmission) -> Unit,
) {
    var offerType by remember(item.id) { mutableStateOf(AdminOfferTypeOption.REPAIR) }
    val texts = remember(item.id) { mutableStateOf(mapOf<StandaloneOfferDictationField, String>()) }
    var recipientEmail by remember(item.id) { mutableStateOf("") }
    var recipientName by remember(item.id) { mutableStateOf(item.manager) }
    var vatRate by remember(item.id) { mutableStateOf("23") }
    var validityDays by remember(item.id) { mutableStateOf("30") }
    fun text(field: StandaloneOfferDictationField) = texts.value[field].orEmpty()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = !saving && recipientEmail.isNotBlank(),
                onClick = {
                    onSend(
                        AdminNextStepSubmission(
                            nextStep = AdminNextStepOption.SEND_OFFER.stepValue, comment = "", closeOrder = false, waitingFor = "", closeFollowUp = "",
                            scheduledAt = "", localNumber = item.requestData.localNumber, contactPhone = item.contactPhone, detailScope = "", plannedPrice = "",
                            offerType = offerType.label, offerRecipientEmail = recipientEmail, offerRecipientName = recipientName,
                            offerSubject = text(StandaloneOfferDictationField.SUBJECT).ifBlank { "${offerType.documentTitle}: ${item.address}" },
                            offerBodyText = text(StandaloneOfferDictationField.BODY), offerDocumentText = text(StandaloneOfferDictationField.DOCUMENT),
                            offerVatRate = vatRate, offerRealizationTerm = text(StandaloneOfferDictationField.REALIZATION_TERM), offerValidityDays = validityDays,
                            offerMaterials = text(StandaloneOfferDictationField.MATERIALS), offerAdditionalTerms = text(StandaloneOfferDictationField.ADDITIONAL_TERMS),
                        )
                    )
                },
            ) { Text("Wyślij ofertę") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Zamknij") } },
        title = { Text("Oferta: ${item.address}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AdminOfferTypeOption.entries.forEach { entry -> FilterChip(selected = offerType == entry, onClick = { offerType = entry }, label = { Text(entry.label) }) }
                }
                OutlinedTextField(recipientEmail, { recipientEmail = it }, label = { Text("E-mail odbiorcy") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(recipientName, { recipientName = it }, label = { Text("Odbiorca") }, modifier = Modifier.fillMaxWidth())
                listOf(
                    StandaloneOfferDictationField.SUBJECT to "Temat", StandaloneOfferDictationField.BODY to "Treść maila",
                    StandaloneOfferDictationField.DOCUMENT to "Treść oferty", StandaloneOfferDictationField.REALIZATION_TERM to "Termin realizacji",
                    StandaloneOfferDictationField.MATERIALS to "Materiały", StandaloneOfferDictationField.ADDITIONAL_TERMS to "Warunki dodatkowe",
                ).forEach { (field, label) ->
                    OutlinedTextField(text(field), { texts.value = texts.value + (field to it) }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
                }
                OutlinedTextField(vatRate, { vatRate = it }, label = { Text("VAT %") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(validityDays, { validityDays = it }, label = { Text("Ważność (dni)") }, modifier = Modifier.fillMaxWidth())
                message?.let { Text(it) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** A note on what is on screen, for the bug team. */
@Composable
internal fun FeedbackNoteDialog(
    feedbackState: MutableState<FeedbackNoteState>,
    feedbackContext: FeedbackContextState,
    onDismiss: () -> Unit,
    onSave: (FeedbackNoteState) -> Unit,
) {
    val state = feedbackState.value
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onSave(state) }, enabled = !state.saving && state.noteText.isNotBlank()) { Text("Zapisz uwagę") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text("Uwaga: ${feedbackContext.contextLabel}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(state.noteText, { feedbackState.value = state.copy(noteText = it) }, label = { Text("Treść uwagi") },
                    modifier = Modifier.fillMaxWidth())
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
