/*
 * Renders the expandable additional-settings section of the order creation dialog as a stateless
 * form. Every edit builds a new CreateOrderState with copy and passes it to onChange, so the
 * caller owns the state and must feed the result back before chips and fields show the change. The
 * expanded flag is the only state held outside CreateOrderState; it is a MutableState shared with
 * the caller and flipped here directly. In simplified mode the assignment, settlement, price and
 * date inputs give way to a notice, while the routing chips and the manager name field appear in
 * both modes.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Declared on ColumnScope so it can sit inside a parent Column, but it wraps its content in its
 * own padded Column with 10 dp gaps. Voice input is not handled here: a mic tap only reports which
 * TechnicianInputField should receive dictation.
 */
@Composable
@Suppress("LongParameterList")
internal fun ColumnScope.CreateOrderDialogColumnContent(
    simplifiedMode: Boolean,
    state: CreateOrderState,
    onChange: (CreateOrderState) -> Unit,
    onDictationRequest: (TechnicianInputField) -> Unit,
    showAdditionalSettings: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title and description the width left after the toggle button,
            // which keeps the button at the right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Ustawienia dodatkowe", fontWeight = FontWeight.Bold)
                Text(
                    "Przydział, rozliczenie, cena, termin i routing do zarządcy.",
                    color = Color(0xFF5F6C66),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Flips the caller-owned flag; because that MutableState is read below, the section
            // opens or closes on recomposition without going through onChange.
            TextButton(onClick = { showAdditionalSettings.value = !showAdditionalSettings.value }) {
                ShowAdditionalSettingsLabel(showAdditionalSettings)
            }
        }
        if (showAdditionalSettings.value) {
            if (!simplifiedMode) {
                Text("Przydział")
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per enum constant, in declaration order; a chip shows as selected
                    // when it equals state.assignedTechnician, and tapping the already selected
                    // chip sends an unchanged copy.
                    AssignedTechnician.values().forEach { technician ->
                        FilterChip(
                            selected = state.assignedTechnician == technician,
                            onClick = { onChange(state.copy(assignedTechnician = technician)) },
                            label = { AssignedTechnicianLabel(technician) },
                        )
                    }
                }
                Text("Rozliczenie")
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ReporterMode.values().forEach { mode ->
                        FilterChip(
                            selected = state.reporterMode == mode,
                            onClick = { onChange(state.copy(reporterMode = mode)) },
                            label = { ReporterModeLabel(mode) },
                        )
                    }
                }
                // Price and date are passed through exactly as typed, with no parsing or
                // validation here; the two mic buttons differ only in the ADMIN_PRICE or
                // ADMIN_TERM key given to onDictationRequest.
                VoiceEnabledTextField(
                    value = state.plannedPrice,
                    onValueChange = { onChange(state.copy(plannedPrice = it)) },
                    label = "Cena usługi",
                    onMicClick = { onDictationRequest(TechnicianInputField.ADMIN_PRICE) },
                )
                VoiceEnabledTextField(
                    value = state.plannedDate,
                    onValueChange = { onChange(state.copy(plannedDate = it)) },
                    label = "Termin możliwy / umówiony",
                    onMicClick = { onDictationRequest(TechnicianInputField.ADMIN_TERM) },
                )
            } else {
                Text("Zgłoszenie zostanie przypisane do Ciebie. Telefon kontaktowy jest obowiązkowy.", style = MaterialTheme.typography.bodySmall)
            }
            Text("Routing")
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both routing chips read the single forwardToManager flag, so exactly one of them
                // is selected at any time; each sets the flag to a fixed value rather than
                // toggling it.
                FilterChip(
                    selected = !state.forwardToManager,
                    onClick = { onChange(state.copy(forwardToManager = false)) },
                    label = { AssignToSelfLabel() },
                )
                FilterChip(
                    selected = state.forwardToManager,
                    onClick = { onChange(state.copy(forwardToManager = true)) },
                    label = { ForwardToManagerLabel() },
                )
            }
            if (state.forwardToManager) {
                Text("Serwer dobierze e-mail zarządcy po budynku/oddziale, jeśli adres jest znany.", style = MaterialTheme.typography.bodySmall)
            }
            // The manager name stays visible and editable even when forwarding is off, and its
            // value remains in the state either way.
            OutlinedTextField(
                value = state.managerName,
                onValueChange = { onChange(state.copy(managerName = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { ManagerNameLabel() },
                placeholder = { ManagerNamePlaceholder() },
            )
        }
    }
}
