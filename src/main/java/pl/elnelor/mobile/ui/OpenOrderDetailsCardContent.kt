/*
 * Renders the action toolbar and the AI-hint panel of an open order's detail card. Both drive the
 * card's sections through MutableState<Boolean> flags that the caller creates and reads. Toolbar
 * buttons toggle a flag, and the arrow in the label follows its value on the next recomposition.
 * The hint panel's shortcut buttons only ever set flags to true. The resend button sets its
 * sending flag first, then calls the callback, then launches a coroutine that clears the flag.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each button appears only when its can-flag is true. The technician-form flag adds two buttons,
 * so up to eight can appear. Toggle state lives in the caller's MutableState objects, so it
 * outlives this call and is shared with whatever reads those flags.
 */
@Composable
internal fun ColumnScope.appendOpenOrderDetailsCardToolbar(
    canAssign: Boolean,
    onAssignRequest: () -> Unit,
    isOrderAssigned: Boolean,
    showQuickAssignSection: MutableState<Boolean>,
    canUseNextStep: Boolean,
    showNextStepSection: MutableState<Boolean>,
    canUseMeetingReminder: Boolean,
    showMeetingReminderSection: MutableState<Boolean>,
    canUseRecommendations: Boolean,
    showRecommendationsSection: MutableState<Boolean>,
    canUseTechnicianForm: Boolean,
    showTechnicianFormSection: MutableState<Boolean>,
    canResendManagerForward: Boolean,
    onResendManagerForward: (() -> Unit)?,
    resendManagerForwardSending: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    onOpenWaterMeterProtocol: () -> Unit,
) {
    // Up to eight buttons may be shown, so the row scrolls sideways instead of wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (canAssign) {
            Button(onClick = onAssignRequest) { Text("Zlecenie dla mnie") }
        }
        // The quick-assign toggle needs both permission and an unassigned order. When
        // isOrderAssigned is true, only the plain assign button remains.
        if (canAssign && !isOrderAssigned) {
            OutlinedButton(
                onClick = { showQuickAssignSection.value = !showQuickAssignSection.value },
            ) {
                // Shows ▼ while the section flag is true and ▶ while it is false. Every toggle
                // below follows the same pattern.
                Text(if (showQuickAssignSection.value) "▼ Szybkie przypisanie" else "▶ Szybkie przypisanie")
            }
        }
        if (canUseNextStep) {
            OutlinedButton(
                onClick = { showNextStepSection.value = !showNextStepSection.value },
            ) {
                Text(if (showNextStepSection.value) "▼ Proponowana kolejna wizyta" else "▶ Proponowana kolejna wizyta")
            }
        }
        if (canUseMeetingReminder) {
            OutlinedButton(
                onClick = { showMeetingReminderSection.value = !showMeetingReminderSection.value },
            ) {
                Text(if (showMeetingReminderSection.value) "▼ Przypomnienie o spotkaniu" else "▶ Przypomnienie o spotkaniu")
            }
        }
        if (canUseRecommendations) {
            OutlinedButton(
                onClick = { showRecommendationsSection.value = !showRecommendationsSection.value },
            ) {
                Text(if (showRecommendationsSection.value) "▼ Rekomendacje" else "▶ Rekomendacje")
            }
        }
        if (canUseTechnicianForm) {
            OutlinedButton(
                onClick = { showTechnicianFormSection.value = !showTechnicianFormSection.value },
            ) {
                Text(if (showTechnicianFormSection.value) "▼ Protokół (klient)" else "▶ Protokół (klient)")
            }
            // This button calls onOpenWaterMeterProtocol directly and keeps no state. It is shown
            // under the same condition as the client-protocol toggle.
            OutlinedButton(onClick = onOpenWaterMeterProtocol) { Text("Protokół wymiany wodomierza") }
        }
        if (canResendManagerForward) {
            // The button stays disabled until the launched coroutine clears the sending flag.
            OutlinedButton(
                enabled = !resendManagerForwardSending.value,
                onClick = {
                    resendManagerForwardSending.value = true
                    onResendManagerForward?.invoke()
                    coroutineScope.launch {
                        // The flag clears after a fixed delay and does not wait on
                        // onResendManagerForward. For example, a click at 0 ms disables the button
                        // and shows the sending label until about 1000 ms. If
                        // onResendManagerForward is null, the safe call skips it, but the flag
                        // still cycles.
                        delay(1000)
                        resendManagerForwardSending.value = false
                    }
                },
            ) {
                // The label switches to the sending text for as long as the button is disabled.
                Text(if (resendManagerForwardSending.value) "Wysyłanie..." else "Wyślij ponownie do managera")
            }
        }
    }
}

/**
 * Implements the composable function type, so an instance can be passed wherever a ColumnScope
 * content lambda is expected. The constructor captures the section flags and availability checks
 * that the shortcut buttons use.
 */
internal class OpenOrderDetailsCardContent(
    private val diagnosisSections: List<Pair<String, String>>,
    private val showDiagnosis: MutableState<Boolean>,
    private val canUseNextStep: Boolean,
    private val showNextStepSection: MutableState<Boolean>,
    private val canUseRecommendations: Boolean,
    private val showRecommendationsSection: MutableState<Boolean>,
) : (@Composable (ColumnScope) -> Unit) {

    @Composable
    override fun invoke(cardScope: ColumnScope) {

                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("Diagnoza AI i podpowiedzi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Robocze skróty do diagnozy, pytań, sprawdzeń na miejscu oraz kosztu i materiału. Wynik AI jest podpowiedzią do decyzji człowieka, nie zamknięciem zlecenia.",
                            color = Color(0xFF40566B),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Shortcut buttons only expand the related sections that are available.
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Opens the diagnosis only if there are diagnosis sections, and opens
                            // the next-step section only if it is usable. For example, with an
                            // empty list and canUseNextStep false, a click changes nothing.
                            OutlinedButton(onClick = {
                                if (diagnosisSections.isNotEmpty()) showDiagnosis.value = true
                                if (canUseNextStep) showNextStepSection.value = true
                            }) { Text("Co jest nie tak") }
                            // Sets the next-step flag and never clears it, so a second click
                            // leaves the section open.
                            OutlinedButton(onClick = { if (canUseNextStep) showNextStepSection.value = true }) { Text("Co zapytać") }
                            // Same guards as the first shortcut, but it pairs recommendations with
                            // the diagnosis instead of the next step.
                            OutlinedButton(onClick = {
                                if (canUseRecommendations) showRecommendationsSection.value = true
                                if (diagnosisSections.isNotEmpty()) showDiagnosis.value = true
                            }) { Text("Co sprawdzić") }
                            // Opens both next-step and recommendations when each is available. It
                            // leaves the diagnosis flag untouched.
                            OutlinedButton(onClick = {
                                if (canUseNextStep) showNextStepSection.value = true
                                if (canUseRecommendations) showRecommendationsSection.value = true
                            }) { Text("Koszt / materiał") }
                        }
                    }
    }
}
