/*
 * Renders a full-width card with a fixed heading, an optional list of titled diagnosis sections
 * and up to three toggle buttons. All on/off state lives in MutableState objects owned by the
 * caller. The card reads showDiagnosis to decide what to draw and flips it, along with the other
 * two flags, from button clicks. Each write triggers recomposition wherever that state is read.
 * The two Boolean parameters only decide whether their buttons exist.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * showNextStepSection and showRecommendationsSection are only flipped here, never read, so their
 * effect depends on whoever else observes them; canUseNextStep and canUseRecommendations only
 * decide whether the matching button is composed.
 */
@Composable
fun DiagnosisCard(
    diagnosisSections: List<Pair<String, String>>,
    showDiagnosis: MutableState<Boolean>,
    canUseNextStep: Boolean,
    showNextStepSection: MutableState<Boolean>,
    canUseRecommendations: Boolean,
    showRecommendationsSection: MutableState<Boolean>,
) {
    // Material3 Card gives its content a ColumnScope, so the heading, sections, toggle row and
    // optional buttons stack vertically in this order.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF2FF)),
    ) {
        androidx.compose.material3.Text(
            text = "Diagnoza serwisanta",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        // When false, no section is composed at all, while the heading and toggle stay visible; an
        // empty list shows nothing here even when true.
        if (showDiagnosis.value) {
            // Sections render in list order, and a repeated title is drawn again rather than
            // merged.
            diagnosisSections.forEach { sectionPair ->
                val sectionTitle = sectionPair.first
                val sectionBody = sectionPair.second
                // background and border are applied before padding with the same 8dp shape, so the
                // 10dp/8dp insets keep the text inside the drawn outline; the border's lightness
                // of 0.84 against the fill's 0.94 makes the outline a slightly darker shade of the
                // same hue 210.
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .background(
                                color = Color.hsl(210f, 0.55f, 0.94f),
                                shape = RoundedCornerShape(8.dp),
                            )
                            .border(
                                border =
                                    androidx.compose.foundation.BorderStroke(
                                        width = 1.dp,
                                        color = Color.hsl(210f, 0.35f, 0.84f),
                                    ),
                                shape = RoundedCornerShape(8.dp),
                            )
                            .padding(start = 10.dp, top = 8.dp, bottom = 8.dp, end = 10.dp)
                ) {
                    Column(
                        verticalArrangement =
                            androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)
                    ) {
                        androidx.compose.material3.Text(
                            text = sectionTitle,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        androidx.compose.material3.Text(
                            text = sectionBody,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // Inverting the current value makes each click alternate the sections between shown
            // and hidden; the trailing Unit just fixes the lambda's result type.
            androidx.compose.material3.OutlinedButton(
                onClick = {
                    showDiagnosis.value = !showDiagnosis.value
                    Unit
                }
            ) {
                // The label reads showDiagnosis.value, so it recomposes with the flag; one line
                // with an ellipsis keeps the longer label from wrapping the button.
                androidx.compose.material3.Text(
                    text = if (showDiagnosis.value) "Ukryj pełną diagnozę" else "Pokaż pełną diagnozę",
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
            }
        }
        // When false, the button is absent and showNextStepSection is left unchanged.
        if (canUseNextStep) {
            androidx.compose.material3.OutlinedButton(
                onClick = {
                    showNextStepSection.value = !showNextStepSection.value
                    Unit
                }
            ) {
                androidx.compose.material3.Text(text = "Nast\u0119pny krok")
            }
        }
        // Same rule as the button above, applied to showRecommendationsSection.
        if (canUseRecommendations) {
            androidx.compose.material3.OutlinedButton(
                onClick = {
                    showRecommendationsSection.value = !showRecommendationsSection.value
                    Unit
                }
            ) {
                androidx.compose.material3.Text(text = "Rekomendacje")
            }
        }
    }
}
