/*
 * Renders the Compose review screen for a water-meter vision analysis. It covers choosing a photo,
 * annotating that photo with rectangles, picking a field and decision, and submitting the result.
 * All editor changes go through reduceWaterMeterVisionReviewEditor: it takes the current value of
 * a MutableState and an event, and the new state it returns is written back, so the caller owns
 * all state. The class draws the photo and rectangle part, and the top-level function draws the
 * field, decision and value form and launches submitReview.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterReviewDecision
import pl.elnelor.mobile.data.WaterMeterReviewRectangleEntry
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorEvent
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorState
import pl.elnelor.mobile.data.WaterMeterVisionReviewPhoto
import pl.elnelor.mobile.data.WaterMeterVisionReviewResponse
import pl.elnelor.mobile.data.reduceWaterMeterVisionReviewEditor

/**
 * Bundles the hoisted states and the repository that the photo section reads and writes. Its
 * content function only changes state through these MutableState holders and keeps nothing of its
 * own.
 */
class WaterMeterVisionReviewSectionContent(
    val selectedPhoto: WaterMeterVisionReviewPhoto?,
    val activeReview: WaterMeterVisionReviewResponse,
    val editorState: MutableState<WaterMeterVisionReviewEditorState>,
    val drawingState: MutableState<Boolean>,
    val requesterLogin: String,
    val requesterRole: String,
    val backendRepository: BackendRepository,
    val editingRectanglesState: MutableState<Boolean>,
    val confirmClearRectanglesState: MutableState<Boolean>,
) {

    /**
     * Draws one chip per photo, then the photo section for selectedPhoto. When selectedPhoto is
     * null it shows a fallback text instead.
     */
    @Composable
    fun ColumnScope.ReviewSectionContent() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Labels are one-based, so the first photo reads "1". A chip is selected only when its
            // photoId matches selectedPhoto, so none is selected when selectedPhoto is null.
            // Picking a photo also turns drawing off, so a newly shown photo never starts in
            // drawing mode.
            activeReview.photos.forEachIndexed { index, photo ->
                FilterChip(
                    selected = photo.photoId == selectedPhoto?.photoId,
                    onClick = {
                        editorState.value = reduceWaterMeterVisionReviewEditor(
                            editorState.value,
                            WaterMeterVisionReviewEditorEvent.SelectPhoto(photo.photoId),
                        )
                        drawingState.value = false
                    },
                    label = {
                        Text("${index + 1}")
                    },
                )
            }
        }

        // Everything down to the hint texts needs a selected photo. The elvis branch after the
        // block covers the null case.
        selectedPhoto?.let { photo ->
            Text(
                text = "${photo.photoType} • ${photo.photoStage} • kolejność ${photo.photoSequence}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the first 16 characters of the hash are shown. A shorter string is shown whole,
            // because take does not throw.
            Text(
                text = "Dowód: ${photo.photoId} • SHA ${photo.sha256.take(16)}...",
                style = MaterialTheme.typography.bodySmall,
            )

            // Keeps only rectangles for this photo and the current field. A rectangle drawn on
            // photo 1 for one field is hidden after switching to another field or photo. This list
            // feeds both the overlay and the counter below.
            val rectangles = editorState.value.rectangles.filter {
                it.photoId == photo.photoId && it.fieldName == editorState.value.fieldName
            }
            // Each photo callback maps to one reducer event. Draft changes send ChangeRectangle, a
            // tap on a rectangle sends SelectRectangle, and a move or resize sends UpdateRectangle
            // with that rectangle's id.
            PrivateReviewPhoto(
                photo = photo,
                requesterLogin = requesterLogin,
                requesterRole = requesterRole,
                backendRepository = backendRepository,
                rectangles = rectangles,
                activeRectangleId = editorState.value.activeRectangleId,
                drawingEnabled = drawingState.value,
                editingEnabled = editingRectanglesState.value,
                onDraftRectangleChanged = { rectangle ->
                    editorState.value = reduceWaterMeterVisionReviewEditor(
                        editorState.value,
                        WaterMeterVisionReviewEditorEvent.ChangeRectangle(rectangle),
                    )
                },
                onActiveRectangleChanged = { rectangleId ->
                    editorState.value = reduceWaterMeterVisionReviewEditor(
                        editorState.value,
                        WaterMeterVisionReviewEditorEvent.SelectRectangle(rectangleId),
                    )
                },
                onRectangleGeometryChanged = { rectangleId, rectangle ->
                    editorState.value = reduceWaterMeterVisionReviewEditor(
                        editorState.value,
                        WaterMeterVisionReviewEditorEvent.UpdateRectangle(rectangleId, rectangle),
                    )
                },
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each mode toggle switches the other mode off, so drawing and editing are never
                // switched on together from these buttons.
                OutlinedButton(
                    onClick = {
                        drawingState.value = !drawingState.value
                        editingRectanglesState.value = false
                    },
                ) {
                    Text(if (drawingState.value) "Zakończ rysowanie" else "Rysuj zaznaczenie")
                }
                OutlinedButton(
                    onClick = {
                        editingRectanglesState.value = !editingRectanglesState.value
                        drawingState.value = false
                    },
                ) {
                    Text(if (editingRectanglesState.value) "Zakończ edycję" else "Edytuj zaznaczenia")
                }
                // The confirm button exists only while a draft rectangle is in editorState. It
                // runs two reducer calls in order, and the second reads the state written by the
                // first. First the draft is stored as a new entry tagged with this photo and
                // field. The id is "rect-" plus 32 hex characters, because a UUID string is 36
                // characters with 4 dashes removed. Then the draft is cleared, so the button
                // disappears on the next recomposition.
                editorState.value.rectangle?.let { rectangle ->
                    TextButton(
                        onClick = {
                            val rectangleId = "rect-${UUID.randomUUID().toString().replace("-", "")}"
                            editorState.value = reduceWaterMeterVisionReviewEditor(
                                editorState.value,
                                WaterMeterVisionReviewEditorEvent.AddRectangle(
                                    WaterMeterReviewRectangleEntry(
                                        rectangleId,
                                        photo.photoId,
                                        editorState.value.fieldName,
                                        rectangle,
                                    ),
                                ),
                            )
                            editorState.value = reduceWaterMeterVisionReviewEditor(
                                editorState.value,
                                WaterMeterVisionReviewEditorEvent.ChangeRectangle(null),
                            )
                        },
                    ) {
                        Text("Zatwierdź")
                    }
                }
            }
            // Counts only the filtered rectangles for the current photo and field, not every
            // rectangle in editorState.
            Text(
                "Zaznaczenia: ${rectangles.size} / 50",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only while some rectangle is active, meaning activeRectangleId is not
                // blank.
                TextButton(
                    onClick = {
                        editorState.value = reduceWaterMeterVisionReviewEditor(
                            editorState.value,
                            WaterMeterVisionReviewEditorEvent.RemoveActiveRectangle(),
                        )
                    },
                    enabled = editorState.value.activeRectangleId.isNotBlank(),
                ) {
                    Text("Usuń")
                }
                // Does not clear anything itself; it only raises the confirmation flag for the
                // caller to handle. It is enabled when any rectangle exists on any photo or field,
                // even if the filtered count above is 0.
                TextButton(
                    onClick = {
                        confirmClearRectanglesState.value = true
                    },
                    enabled = editorState.value.rectangles.isNotEmpty(),
                ) {
                    Text("Wyczyść")
                }
                // Enabled only while the editor's undo list has entries.
                TextButton(
                    onClick = {
                        editorState.value = reduceWaterMeterVisionReviewEditor(
                            editorState.value,
                            WaterMeterVisionReviewEditorEvent.UndoRectangles(),
                        )
                    },
                    enabled = editorState.value.undo.isNotEmpty(),
                ) {
                    Text("Cofnij")
                }
            }
            // Drawing is checked first, then editing, and otherwise the pan and zoom hint is
            // shown.
            if (drawingState.value) {
                Text(
                    text = "Przeciągnij po zdjęciu, aby narysować nowe zaznaczenie.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (editingRectanglesState.value) {
                Text(
                    text = "Dotknij zaznaczenia, potem przeciągnij środek albo uchwyt narożny.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    text = "Uszczypnij, aby przybliżyć; przeciągnij, aby przesunąć obraz.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } ?: Text("Brak prywatnych zdjęć dostępnych dla tej analizy.")
    }
}

/**
 * Draws the annotation form. Field selection prefills the value from the AI suggestions, decision
 * chips set the review decision, and the value input is gated by that decision. The submit button
 * launches submitReview in the given scope with all shared states.
 */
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
    // The prefill copy runs after the reducer call, so it overrides any userValue the reducer set
    // for the new field. If no suggestion matches the field, the reducer's result stands.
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
    // Confidence is scaled and truncated, not rounded, so 0.876 shows as 87%.
    selectedSuggestion?.let { suggestion ->
        Text(
            text = "Kandydat AI: ${suggestion.value} (${(suggestion.confidence * 100).toInt()}%)",
            style = MaterialTheme.typography.bodySmall,
        )
        // Lists the evidence photo ids, joined with the default ", " separator.
        Text(
            text = "Dowód AI: ${suggestion.evidence.joinToString { it.photoId }}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per decision entry, in declaration order. The chip for the current decision is
        // shown selected.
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
    // Typing is allowed only for ACCEPTED or CORRECTED. For any other decision the field is
    // disabled, but its current value stays in the editor.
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
    // The button is enabled only when the role can annotate, nothing is saving, a photo is
    // selected and editor.canSubmit() holds. The null photo check in onClick repeats that guard.
    // saving is set and error cleared before the coroutine starts, so the button disables at once.
    // Nothing in this function sets saving back to false; that state is handed to submitReview.
    Button(
        onClick = {
            val photo = selectedPhoto ?: return@Button
            val analysis = activeReview.analysis
            saving.value = true
            error.value = null
            scope.launch {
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
        // The button content is driven by the saving flag, so it changes while a submission is in
        // flight.
        WaterMeterVisionReviewButtonContent(saving.value)
    }
    // Shown whenever the role cannot annotate, which also explains why the submit button is
    // disabled.
    if (!canAnnotate) {
        Text("Ta rola ma tylko odczyt prywatnej analizy.", color = MaterialTheme.colorScheme.error)
    }
}
