package pl.elnelor.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Implements the composable ColumnScope function type, so an instance can be passed wherever card
 * content is expected. The MutableState holders belong to the caller, and writes here expand the
 * sections the caller renders.
 */
private class OpenOrderDetailsCardContent(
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
                            // Buttons only ever set flags to true and never collapse a section, so
                            // repeated taps change nothing. Diagnosis counts as available only
                            // when it has at least one section. If it has none and next step is
                            // off, this tap does nothing.
                            OutlinedButton(onClick = {
                                if (diagnosisSections.isNotEmpty()) showDiagnosis.value = true
                                if (canUseNextStep) showNextStepSection.value = true
                            }) { Text("Co jest nie tak") }
                            OutlinedButton(onClick = { if (canUseNextStep) showNextStepSection.value = true }) { Text("Co zapytać") }
                            // Both writes happen in one click, so their order does not change what
                            // is shown.
                            OutlinedButton(onClick = {
                                if (canUseRecommendations) showRecommendationsSection.value = true
                                if (diagnosisSections.isNotEmpty()) showDiagnosis.value = true
                            }) { Text("Co sprawdzić") }
                            // With both next step and recommendations unavailable, this button has
                            // no effect.
                            OutlinedButton(onClick = {
                                if (canUseNextStep) showNextStepSection.value = true
                                if (canUseRecommendations) showRecommendationsSection.value = true
                            }) { Text("Koszt / materiał") }
                        }
                    }
    }
}
