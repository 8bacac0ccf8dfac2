/*
 * Renders the whole body of the create-order dialog as one composable: a fixed header, a scrolling
 * form and a fixed footer of actions. The class keeps no state of its own. It reads a
 * CreateOrderState snapshot and reports every edit by passing a modified copy to onChange, so the
 * screen only changes once the caller feeds that copy back in. The building-selection, suggestion
 * and additional-settings flags arrive as MutableState holders and are handed on to child
 * composables, which may flip them directly. Dictation, audio intake, SMS and clipboard import,
 * saving and dismissal all go out through callbacks, and the saving flag disables the draft,
 * import, close and save buttons while a save runs.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState

/**
 * Implements the composable function type, so an instance can be invoked like a composable lambda.
 * Every value is a constructor val fixed at creation, so new state, lists or flags only appear if
 * the caller builds a new instance and composes it.
 */
internal class CreateOrderDialogContent(
    private val simplifiedMode: Boolean,
    private val onSave: (Boolean) -> Unit,
    private val state: CreateOrderState,
    private val missingRequiredFields: List<String>,
    private val onChange: (CreateOrderState) -> Unit,
    private val onDictationRequest: (TechnicianInputField) -> Unit,
    private val onOpenLocalContactsDialog: () -> Unit,
    private val audioState: CreateOrderAudioIntakeState,
    private val maxAudioBytes: Long,
    private val maxAudioDurationSeconds: Long,
    private val onStartAudioRecording: () -> Unit,
    private val onStopAudioRecording: () -> Unit,
    private val onPlayAudioRecording: () -> Unit,
    private val onRecordAudioAgain: () -> Unit,
    private val onDeleteAudioRecording: () -> Unit,
    private val onSendAudioForRecognition: () -> Unit,
    private val onAcceptAudioSuggestion: (String) -> Unit,
    private val onEditAudioSuggestion: (String) -> Unit,
    private val onRejectAudioSuggestion: (String) -> Unit,
    private val relaxedForJacek: Boolean,
    private val selectedCreateOrderBuilding: BuildingItem?,
    private val confirmedBuildingAddress: MutableState<String?>,
    private val editBuildingSelection: MutableState<Boolean>,
    private val showBuildingSuggestions: MutableState<Boolean>,
    private val buildingsLoading: Boolean,
    private val buildingsError: String?,
    private val buildings: List<BuildingItem>,
    private val addressSuggestionQuery: String,
    private val addressSuggestions: List<BuildingItem>,
    private val onImportSmsText: () -> Unit,
    private val onImportClipboardText: () -> Unit,
    private val showAdditionalSettings: MutableState<Boolean>,
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {


    // Builds the layout top to bottom on each composition, reading only the values captured in the
    // constructor.
    override @Composable operator fun invoke() {
                    // The outer column stacks the header, a divider, the weighted scrolling body,
                    // a second divider and the footer. Because only the body carries a weight, the
                    // header and footer keep their natural height and the body takes the height
                    // left over.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surface)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight lets the title block take all remaining width, which
                            // pushes the draft button to the end of the row.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                // The title drops the order wording in simplified mode, where the
                                // priority chips and draft button are also hidden.
                                Text(
                                    if (simplifiedMode) "Dodaj zgłoszenie" else "Dodaj zgłoszenie / zlecenie",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleLarge
                                )
                                Text(
                                    "Układ według rzeczywistej kolejności pracy na małym ekranie.",
                                    color = Color(0xFF5F6C66),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // The draft button exists only in full mode and passes true to onSave,
                            // while the footer's save passes false, so onSave tells a draft from a
                            // full save by that flag alone.
                            if (!simplifiedMode) TextButton(onClick = { onSave(true) }, enabled = !state.saving) { Text("Szkic") }
                        }
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Color(0xFFDDE5E1))
                        )

                        // The scroll modifier comes before padding, so the padding lies inside the
                        // scrolled content and moves with it instead of staying fixed around the
                        // viewport.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Shown only when the caller reports missing fields, joined in the
                            // given order; for example ["Ulica", "Telefon"] becomes "Brakuje:
                            // Ulica, Telefon".
                            if (missingRequiredFields.isNotEmpty()) {
                                Text(
                                    "Brakuje: ${missingRequiredFields.joinToString(", ")}",
                                    color = MaterialTheme.colorScheme.error,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }

                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                            ) {
                                // The arguments are positional, so their order must match the
                                // parameter order of CreateOrderFormContent; the three
                                // MutableState holders let that composable change the
                                // building-selection flags without going through onChange.
                                CreateOrderFormContent(
                                    selectedCreateOrderBuilding,
                                    confirmedBuildingAddress,
                                    editBuildingSelection,
                                    showBuildingSuggestions,
                                    state,
                                    onChange,
                                    onDictationRequest,
                                    buildingsLoading,
                                    buildingsError,
                                    buildings,
                                    addressSuggestionQuery,
                                    addressSuggestions
                                )
                            }

                            // Editing the local number recomputes the address from the current
                            // street, building number, the new local number and the previous
                            // address in the same copy, so address and localNumber always change
                            // together in one onChange call.
                            OutlinedTextField(
                                value = state.localNumber,
                                onValueChange = { onChange(state.copy(address = buildCreateOrderAddress(state.street, state.buildingNumber, it, state.address), localNumber = it)) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Numer lokalu") }
                            )

                            // Each dictation request names its target with a TechnicianInputField
                            // value, so the caller knows which state field should receive the
                            // recognised text.
                            VoiceEnabledTextField(state.reportedBy, { onChange(state.copy(reportedBy = it)) }, "Kto zgłasza", onMicClick = { onDictationRequest(TechnicianInputField.ADMIN_REPORTED_BY) })
                            // The helper text changes with simplified mode, and the trailing
                            // action opens the dialog that links contacts to a local rather than
                            // editing the phone text itself.
                            VoiceEnabledTextField(state.contactPhone, { onChange(state.copy(contactPhone = it)) }, "Telefon kontaktowy", if (simplifiedMode) "Pole obowiązkowe." else "Możesz dodać kilka numerów, każdy w nowej linii albo po przecinku.", onMicClick = { onDictationRequest(TechnicianInputField.ADMIN_CONTACT_PHONE) }, trailing = "Powiąż z lokalem", onTrailingClick = onOpenLocalContactsDialog)
                            // Lists the linked locals in stored order; contacts for locals 4 and
                            // 12 give "Powiązano z lokalem: lokal 4, lokal 12", and nothing is
                            // shown when the list is empty.
                            if (state.localContacts.isNotEmpty()) {
                                Text(
                                    "Powiązano z lokalem: ${state.localContacts.joinToString(", ") { "lokal ${it.localNumber}" }}",
                                    color = Color(0xFF245C3A),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }

                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Kategoria", fontWeight = FontWeight.Bold)
                                Row(
                                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // One chip per enum value, in declaration order. Clicking the
                                    // chip that is already selected sets the same category again,
                                    // so a chip can never be deselected back to no category.
                                    CreateOrderCategory.values().forEach { category ->
                                        FilterChip(
                                            selected = state.category == category,
                                            onClick = { onChange(state.copy(category = category)) },
                                            label = { CreateOrderCategoryLabel(category) }
                                        )
                                    }
                                }
                            }

                            // Writes into acceptedScope, the field that the simplified-mode
                            // requirement hint lists as the accepted scope.
                            VoiceEnabledTextField(state.acceptedScope, { onChange(state.copy(acceptedScope = it)) }, "Opis / zakres prac", "Najważniejsze pole formularza. Możesz wpisać albo podyktować treść.", onMicClick = { onDictationRequest(TechnicianInputField.ADMIN_DESCRIPTION) })

                            // The byte and duration limits are passed through unchanged, and every
                            // recording and suggestion action is forwarded straight to the
                            // caller's callbacks.
                            CreateOrderAudioIntakeSection(
                                audioState = audioState,
                                maxAudioBytes = maxAudioBytes,
                                maxAudioDurationSeconds = maxAudioDurationSeconds,
                                onStartRecording = onStartAudioRecording,
                                onStopRecording = onStopAudioRecording,
                                onPlayRecording = onPlayAudioRecording,
                                onRecordAgain = onRecordAudioAgain,
                                onDeleteRecording = onDeleteAudioRecording,
                                onSendForRecognition = onSendAudioForRecognition,
                                onAcceptSuggestion = onAcceptAudioSuggestion,
                                onEditSuggestion = onEditAudioSuggestion,
                                onRejectSuggestion = onRejectAudioSuggestion
                            )

                            // The explanatory text is weighted so the two import buttons keep
                            // their natural width at the end of the row.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Import SMS / schowek pozostaje dostępny, ale nie blokuje podstawowego przebiegu.",
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF5F6C66),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // Both import actions are disabled during a save, so imported text
                                // cannot rewrite the state while it is being submitted.
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    OutlinedButton(onClick = onImportSmsText, enabled = !state.saving) { Text("Z SMS") }
                                    OutlinedButton(onClick = onImportClipboardText, enabled = !state.saving) { Text("Ze schowka") }
                                }
                            }

                            // Stores into placeDescription, but dictation for it is routed to the
                            // ADMIN_NOTE field, so the caller must map that field back to this
                            // one.
                            VoiceEnabledTextField(state.placeDescription, { onChange(state.copy(placeDescription = it)) }, "Dodatkowe informacje", onMicClick = { onDictationRequest(TechnicianInputField.ADMIN_NOTE) })

                            // Priority chips are shown only in full mode; in simplified mode the
                            // state keeps whatever priority it already holds.
                            if (!simplifiedMode) {
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("Priorytet", fontWeight = FontWeight.Bold)
                                    Row(
                                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Works like the category chips: one chip per enum value,
                                        // in declaration order, and there is no way to clear the
                                        // selection.
                                        CreateOrderPriority.values().forEach { priority ->
                                            FilterChip(
                                                selected = state.priority == priority,
                                                onClick = { onChange(state.copy(priority = priority)) },
                                                label = { CreateOrderPriorityLabel(priority) }
                                            )
                                        }
                                    }
                                }
                            }

                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFFF7FAF9))
                            ) {
                                // Receives the showAdditionalSettings holder so the nested content
                                // can expand or collapse its extra settings itself.
                                CreateOrderDialogColumnContent(simplifiedMode, state, onChange, onDictationRequest, showAdditionalSettings)
                            }

                            // When both flags are set, the relaxed text wins because it is checked
                            // first in the branch below; with neither flag set, no requirement
                            // hint appears at all.
                            if (relaxedForJacek || simplifiedMode) {
                                Text(
                                    text = if (relaxedForJacek) {
                                        "Wymagane dla Jan Nowak: ulica, numer budynku i jeden opis zlecenia."
                                    } else {
                                        "Wymagane: ulica, numer budynku, przyjęty zakres, kto zgłasza, telefon kontaktowy."
                                    },
                                    color = Color(0xFF5F6C66),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Message and error are independent, so both can show at once, message
                            // first.
                            state.message?.let {
                                Text(
                                    text = it,
                                    color = Color(0xFF245C3A),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // A null error hides this line; the error shown here is separate from
                            // the missing-fields line at the top.
                            state.error?.let {
                                Text(
                                    text = it,
                                    color = MaterialTheme.colorScheme.error,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }

                        // Matches the header divider and separates the scrolling body from the
                        // fixed footer.
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Color(0xFFDDE5E1))
                        )

                        // Both buttons carry equal weight, so they split the row width evenly.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Close is disabled while saving, so this button cannot dismiss the
                            // dialog mid-save.
                            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), enabled = !state.saving) { Text("Zamknij") }
                            // The label switches to a progress text while saving, and the button
                            // stays disabled until the caller clears the saving flag.
                            Button(onClick = { onSave(false) }, modifier = Modifier.weight(1f), enabled = !state.saving) { Text(if (state.saving) "Zapisywanie…" else "Zapisz zgłoszenie") }
                        }
                    }
    }
}
