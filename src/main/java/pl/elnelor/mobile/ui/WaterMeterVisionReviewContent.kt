/*
 * Renders the body of a review dialog for a water-meter vision analysis: a title row with a close
 * button, a draft selector, progress and status lines, then a scrolling list of review sections.
 * The class is itself a composable function value. Its constructor takes plain data plus many
 * MutableState holders, which it reads here and hands on to child composables. When a child writes
 * loading, error, message or finalizedProposalText, this body recomposes and shows the new values.
 * The review list appears only once activeReview is non-null.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorState
import pl.elnelor.mobile.data.WaterMeterVisionReviewPhoto
import pl.elnelor.mobile.data.WaterMeterVisionReviewResponse

import kotlinx.coroutines.CoroutineScope

/** Dialog body: title row, draft selector, status lines and the review list. */
internal class WaterMeterVisionReviewContent(
    private val visionDraftIds: List<String>,
    private val activeReview: WaterMeterVisionReviewResponse?,
    private val selectedPhoto: WaterMeterVisionReviewPhoto?,
    private val requesterLogin: String,
    private val requesterRole: String,
    private val backendRepository: BackendRepository,
    private val selectedSuggestion: WaterMeterOcrSuggestion?,
    private val canAnnotate: Boolean,
    private val scope: CoroutineScope,
    private val annotationKey: String,
    private val selectedDraftId: MutableState<String>,
    private val protocolId: String,
    private val annotationIds: List<String>,
    private val finalizeKey: String,
    private val onDismiss: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val editor: MutableState<WaterMeterVisionReviewEditorState>,
    private val drawing: MutableState<Boolean>,
    private val editingRectangles: MutableState<Boolean>,
    private val confirmClearRectangles: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val review: MutableState<WaterMeterVisionReviewResponse?>,
    private val finalizedProposalText: MutableState<String?>,
) : @Composable () -> Unit {
    /**
     * Draws the whole dialog body from the constructor values. activeReview, selectedPhoto and the
     * id lists are plain values, so they change only when a new instance is built. The
     * MutableState fields are read on every recomposition.
     */
    @Composable
    override fun invoke() {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The inner Column takes weight(1f), so the title text gets the width left over
                // after the close button. Long text wraps instead of pushing the button out of the
                // row.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Sprawdź analizę", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text("Prywatny review niezmiennego szkicu. Nie finalizuje protokołu, PDF, maila ani zlecenia.", style = MaterialTheme.typography.bodySmall)
                    }
                    // Only calls onDismiss; no state held here is reset on close.
                    TextButton(onClick = onDismiss) { Text("Zamknij") }
                }
                // With zero or one draft id there is nothing to choose, so the selector row is
                // left out entirely.
                if (visionDraftIds.size > 1) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Labels are 1-based: index 0 shows "Szkic 1". Selection compares ids, so
                        // when selectedDraftId is not in the list, no chip appears
                        // selected.
                        visionDraftIds.forEachIndexed { index, draftId ->
                            FilterChip(
                                selected = draftId == selectedDraftId.value,
                                onClick = remember(selectedDraftId, draftId) { { selectedDraftId.value = draftId } },
                                label = { Text("Szkic ${index + 1}") },
                            )
                        }
                    }
                }
                // The progress bar depends only on loading, not on activeReview. It can show above
                // either the placeholder or the loaded list.
                if (loading.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // error and message are independent, so both lines can show at once. The error
                // line uses the theme error colour and the message line the primary colour.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                // While activeReview is null, the placeholder Box fills all remaining space and no
                // review section, annotation action or proposal is drawn.
                if (activeReview == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Ładowanie analizy...") }
                } else {
                    // weight(1f) makes the list take the height left after the title, selector and
                    // status lines, and scroll within it.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Each section is its own lazy item, so the order of these item calls is
                        // the order shown on screen.
                        item { WaterMeterVisionReviewHeader(activeReview) }
                        item { WaterMeterVisionReviewSummary(activeReview) }
                        item {
                            // Builds a WaterMeterVisionReviewSectionContent with the photo,
                            // editor, drawing and rectangle-editing states, then calls its
                            // ReviewSectionContent member with that object as receiver.
                            Column { with(WaterMeterVisionReviewSectionContent(
                                activeReview = activeReview,
                                selectedPhoto = selectedPhoto,
                                editorState = editor,
                                drawingState = drawing,
                                requesterLogin = requesterLogin,
                                requesterRole = requesterRole,
                                backendRepository = backendRepository,
                                editingRectanglesState = editingRectangles,
                                confirmClearRectanglesState = confirmClearRectangles,
                            )) { ReviewSectionContent() } }
                        }
                        item {
                            // This second call uses the same name but a different argument set. It
                            // receives the coroutine scope, repository, draft and protocol ids,
                            // and the shared saving, review, loading, error and message states.
                            // Any writes it makes to those states show up in the status lines and
                            // progress bar above.
                            Column { WaterMeterVisionReviewSectionContent(
                                activeReview = activeReview,
                                selectedSuggestion = selectedSuggestion,
                                canAnnotate = canAnnotate,
                                selectedPhoto = selectedPhoto,
                                scope = scope,
                                backendRepository = backendRepository,
                                requesterLogin = requesterLogin,
                                requesterRole = requesterRole,
                                annotationKey = annotationKey,
                                selectedDraftId = selectedDraftId,
                                protocolId = protocolId,
                                editor = editor,
                                saving = saving,
                                review = review,
                                loading = loading,
                                error = error,
                                message = message,
                            ) }
                        }
                        // The annotation list and its actions are added only when the review has
                        // at least one annotation. The annotationIds list is passed separately
                        // from activeReview.annotations.
                        if (activeReview.annotations.isNotEmpty()) {
                            item { WaterMeterVisionReviewAnnotations(activeReview) }
                            item {
                                // Receives finalizeKey together with the saving,
                                // finalizedProposalText, message and error states. A value it
                                // stores in finalizedProposalText makes the proposals item below
                                // appear on the next recomposition.
                                WaterMeterVisionReviewAnnotationActions(
                                    canAnnotate = canAnnotate,
                                    annotationIds = annotationIds,
                                    scope = scope,
                                    backendRepository = backendRepository,
                                    requesterLogin = requesterLogin,
                                    requesterRole = requesterRole,
                                    activeReview = activeReview,
                                    finalizeKey = finalizeKey,
                                    saving = saving,
                                    finalizedProposalText = finalizedProposalText,
                                    message = message,
                                    error = error,
                                )
                            }
                        }
                        // This check is independent of the annotation check above. Proposals stay
                        // visible whenever finalizedProposalText is non-null, even if the current
                        // review has no annotations.
                        finalizedProposalText.value?.let { proposals ->
                            item { WaterMeterVisionReviewProposals(proposals) }
                        }
                    }
                }
            }
    }
}
