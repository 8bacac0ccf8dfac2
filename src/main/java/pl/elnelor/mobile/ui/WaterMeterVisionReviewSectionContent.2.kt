package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterReviewDecision
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorEvent
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorState
import pl.elnelor.mobile.data.WaterMeterVisionReviewPhoto
import pl.elnelor.mobile.data.WaterMeterVisionReviewResponse
import pl.elnelor.mobile.data.reduceWaterMeterVisionReviewEditor

@Composable
internal fun ColumnScope.WaterMeterVisionReviewSectionContent(
    activeReview: WaterMeterVisionReviewResponse,
    selectedSuggestion: WaterMeterOcrSuggestion?,
    canAnnotate: Boolean,
    selectedPhoto: WaterMeterVisionReviewPhoto?,
    scope: CoroutineScope,
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    annotationKey: String,
    selectedDraftId: MutableState<String>,
    protocolId: String,
    editor: MutableState<WaterMeterVisionReviewEditorState>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    review: MutableState<WaterMeterVisionReviewResponse?>,
) {
    // The matching suggestion is applied after the reducer runs, so it overrides whatever
    // userValue the reducer chose. With no suggestion for the field, the reducer's value stays.
    ReviewFieldSelector(
        editor.value.fieldName,
        { field ->
            editor.value = reduceWaterMeterVisionReviewEditor(
                editor.value,
                WaterMeterVisionReviewEditorEvent.SelectField(field),
            )
            // Prefill the user value with the AI suggestion for the chosen field, if any.
            activeReview.analysis.suggestions.firstOrNull { it.field == field }?.let { suggestion ->
                editor.value = editor.value.copy(userValue = suggestion.value)
            }
        },
    )
    // Confidence is a fraction shown as a truncated percent, so 0.876 displays as 87%.
    selectedSuggestion?.let { suggestion ->
        Text(
            text = "Kandydat AI: ${suggestion.value} (${(suggestion.confidence * 100).toInt()}%)",
            style = MaterialTheme.typography.bodySmall,
        )
        // Lists the evidence photo ids joined by the default ", " separator. Empty evidence leaves
        // the label with nothing after it.
        Text(
            text = "Dowód AI: ${suggestion.evidence.joinToString { it.photoId }}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Exactly one chip is selected, the one equal to editor.value.decision.
        WaterMeterReviewDecision.entries.forEach { decision ->
            FilterChip(
                selected = editor.value.decision == decision,
                onClick = {
                    editor.value = reduceWaterMeterVisionReviewEditor(
                        editor.value,
                        WaterMeterVisionReviewEditorEvent.SelectDecision(decision),
                    )
                },
                label = { Text(decision.decisionChipLabel()) },
            )
        }
    }
    // The value can be edited only for ACCEPTED or CORRECTED. Under other decisions the entered
    // text is kept but locked.
    OutlinedTextField(
        value = editor.value.userValue,
        onValueChange = {
            editor.value = reduceWaterMeterVisionReviewEditor(
                editor.value,
                WaterMeterVisionReviewEditorEvent.ChangeUserValue(it),
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = editor.value.decision in setOf(
            WaterMeterReviewDecision.ACCEPTED,
            WaterMeterReviewDecision.CORRECTED,
        ),
        label = { Text("Wartość") },
        singleLine = true,
    )
    // Sets saving before launching so the recomposed button is disabled and a second tap cannot
    // start a parallel submit. The photo check repeats the enabled condition, so a stale click
    // with no photo does nothing.
    Button(
        onClick = {
            val photo = selectedPhoto ?: return@Button
            val analysis = activeReview.analysis
            saving.value = true
            error.value = null
            scope.launch {
                // Nothing in this block sets saving back to false, so the button stays disabled
                // until submitReview or other code clears it.
                submitReview(
                    backendRepository = backendRepository,
                    requesterLogin = requesterLogin,
                    requesterRole = requesterRole,
                    activeReview = activeReview,
                    photo = photo,
                    suggestion = selectedSuggestion,
                    analysis = analysis,
                    annotationKey = annotationKey,
                    editor = editor,
                    scope = scope,
                    selectedDraftId = selectedDraftId,
                    protocolId = protocolId,
                    message = message,
                    saving = saving,
                    loading = loading,
                    error = error,
                    review = review,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canAnnotate && !saving.value && selectedPhoto != null && editor.value.canSubmit(),
    ) {
        WaterMeterVisionReviewButtonContent(saving.value)
    }
    // Explains why the submit button stays disabled for roles that cannot annotate.
    if (!canAnnotate) {
        Text("Ta rola ma tylko odczyt prywatnej analizy.", color = MaterialTheme.colorScheme.error)
    }
}
