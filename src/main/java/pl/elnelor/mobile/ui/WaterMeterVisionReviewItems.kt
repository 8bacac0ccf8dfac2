package pl.elnelor.mobile.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterOcrSuggestion
import pl.elnelor.mobile.data.WaterMeterReviewDecision
import pl.elnelor.mobile.data.WaterMeterReviewPoint
import pl.elnelor.mobile.data.WaterMeterReviewRectangle
import pl.elnelor.mobile.data.WaterMeterReviewRectangleEntry
import pl.elnelor.mobile.data.WaterMeterReviewRectangleHandle
import pl.elnelor.mobile.data.WaterMeterVisionReviewAnalysis
import pl.elnelor.mobile.data.WaterMeterVisionReviewAnnotationRequest
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorEvent
import pl.elnelor.mobile.data.WaterMeterVisionReviewEditorState
import pl.elnelor.mobile.data.WaterMeterVisionReviewPhoto
import pl.elnelor.mobile.data.WaterMeterVisionReviewResponse
import pl.elnelor.mobile.data.moveReviewRectangle
import pl.elnelor.mobile.data.reduceWaterMeterVisionReviewEditor
import pl.elnelor.mobile.data.resizeReviewRectangle
import pl.elnelor.mobile.data.reviewPointFromViewport
import pl.elnelor.mobile.data.reviewRectangleFromPoints
import pl.elnelor.mobile.data.reviewRectangleHitHandle
import pl.elnelor.mobile.data.reviewRectangleToViewport
import pl.elnelor.mobile.data.waterMeterReviewFieldNames
import pl.elnelor.mobile.data.waterMeterReviewViewport

// The review of a vision draft's photos: the dialog that holds its state and the parts that
// WaterMeterVisionReviewContent and WaterMeterVisionReviewSectionContent lay out.

private val acceptingDecisions = setOf(WaterMeterReviewDecision.ACCEPTED, WaterMeterReviewDecision.CORRECTED)

internal fun WaterMeterReviewDecision.decisionChipLabel(): String = when (this) {
    WaterMeterReviewDecision.ACCEPTED -> "Zgodne"
    WaterMeterReviewDecision.CORRECTED -> "Poprawione"
    WaterMeterReviewDecision.UNREADABLE -> "Nieczytelne"
    WaterMeterReviewDecision.REJECTED -> "Odrzucone"
}

/**
 * Opens the newest draft of the protocol; once the review is finalized, the accepted and corrected
 * values (the last one per field) go to onApproved, that is into the protocol.
 */
@Composable
internal fun WaterMeterVisionReviewDialog(
    protocolId: String,
    visionDraftIds: List<String>,
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    canAnnotate: Boolean,
    onApproved: (fieldName: String, value: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val selectedDraftId = remember { mutableStateOf(visionDraftIds.last()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val editor = remember { mutableStateOf(WaterMeterVisionReviewEditorState()) }
    val drawing = remember { mutableStateOf(false) }
    val editingRectangles = remember { mutableStateOf(false) }
    val confirmClearRectangles = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val review = remember { mutableStateOf<WaterMeterVisionReviewResponse?>(null) }
    val finalizedProposalText = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(selectedDraftId.value) {
        loading.value = true
        review.value = null
        finalizedProposalText.value = null
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadWaterMeterVisionReview(backendRepository, requesterLogin, requesterRole, protocolId, selectedDraftId)
            }
            review.value = loaded
            editor.value = WaterMeterVisionReviewEditorState(selectedPhotoId = loaded.photos.firstOrNull()?.photoId.orEmpty())
        } catch (exception: Exception) {
            error.value = exception.message ?: "Nie udało się pobrać analizy zdjęć."
        } finally {
            loading.value = false
        }
    }
    val activeReview = review.value
    LaunchedEffect(finalizedProposalText.value) {
        if (finalizedProposalText.value == null) return@LaunchedEffect
        activeReview?.annotations?.filter { it.decision in acceptingDecisions }?.forEach { onApproved(it.fieldName, it.userValue.trim()) }
    }
    val annotationIds = activeReview?.annotations?.map { it.annotationId }.orEmpty()
    // A saved annotation reloads the review, so the next one gets keys of its own.
    val annotationKey = remember(selectedDraftId.value, annotationIds.size) { "wm-review-annotation-${UUID.randomUUID()}" }
    val finalizeKey = remember(selectedDraftId.value, annotationIds.size) { "wm-review-finalize-${UUID.randomUUID()}" }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            WaterMeterVisionReviewContent(
                visionDraftIds = visionDraftIds,
                activeReview = activeReview,
                selectedPhoto = activeReview?.photos?.firstOrNull { it.photoId == editor.value.selectedPhotoId },
                requesterLogin = requesterLogin,
                requesterRole = requesterRole,
                backendRepository = backendRepository,
                selectedSuggestion = activeReview?.analysis?.suggestions?.firstOrNull { it.field == editor.value.fieldName },
                canAnnotate = canAnnotate,
                scope = scope,
                annotationKey = annotationKey,
                selectedDraftId = selectedDraftId,
                protocolId = protocolId,
                annotationIds = annotationIds,
                finalizeKey = finalizeKey,
                onDismiss = onDismiss,
                loading = loading,
                error = error,
                message = message,
                editor = editor,
                drawing = drawing,
                editingRectangles = editingRectangles,
                confirmClearRectangles = confirmClearRectangles,
                saving = saving,
                review = review,
                finalizedProposalText = finalizedProposalText,
            )()
        }
    }
    if (confirmClearRectangles.value) {
        AlertDialog(
            onDismissRequest = { confirmClearRectangles.value = false },
            title = { Text("Usunąć wszystkie zaznaczenia?") },
            confirmButton = {
                TextButton(onClick = {
                    editor.value = reduceWaterMeterVisionReviewEditor(editor.value, WaterMeterVisionReviewEditorEvent.ClearRectangles())
                    confirmClearRectangles.value = false
                }) { Text("Wyczyść") }
            },
            dismissButton = { TextButton(onClick = { confirmClearRectangles.value = false }) { Text("Anuluj") } },
        )
    }
}

@Composable
internal fun WaterMeterVisionReviewHeader(activeReview: WaterMeterVisionReviewResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Szkic ${activeReview.visionDraftId}", style = MaterialTheme.typography.titleMedium)
        Text(
            "${activeReview.analysis.model} • ${activeReview.analysis.version} • ${activeReview.analysis.promptVersion}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun WaterMeterVisionReviewSummary(activeReview: WaterMeterVisionReviewResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (activeReview.analysis.suggestions.isEmpty()) {
            Text("Analiza nie odczytała żadnej wartości.")
        }
        activeReview.analysis.suggestions.forEach { suggestion ->
            Text("${waterMeterFieldLabel(suggestion.field)}: ${suggestion.value} (${(suggestion.confidence * 100).toInt()}%)")
        }
    }
}

@Composable
internal fun WaterMeterVisionReviewAnnotations(activeReview: WaterMeterVisionReviewResponse) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Adnotacje", style = MaterialTheme.typography.titleSmall)
        activeReview.annotations.forEach { annotation ->
            Text("${waterMeterFieldLabel(annotation.fieldName)}: ${annotation.userValue} • ${annotation.decision.decisionChipLabel()}")
        }
    }
}

@Composable
internal fun WaterMeterVisionReviewAnnotationActions(
    canAnnotate: Boolean,
    annotationIds: List<String>,
    scope: CoroutineScope,
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    activeReview: WaterMeterVisionReviewResponse,
    finalizeKey: String,
    saving: MutableState<Boolean>,
    finalizedProposalText: MutableState<String?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    Button(
        onClick = {
            saving.value = true
            error.value = null
            scope.launch {
                finalizeReview(backendRepository, requesterLogin, requesterRole, activeReview, annotationIds, finalizeKey, saving, finalizedProposalText, message, error)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = canAnnotate && !saving.value && annotationIds.isNotEmpty(),
    ) { Text("Zakończ review i przenieś wartości do protokołu") }
}

/** Finalizes the review with its annotations and lists the values the server approved. */
internal suspend fun finalizeReview(
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    activeReview: WaterMeterVisionReviewResponse,
    annotationIds: List<String>,
    finalizeKey: String,
    saving: MutableState<Boolean>,
    finalizedProposalText: MutableState<String?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    try {
        val finalized = withContext(Dispatchers.IO) {
            backendRepository.finalizeWaterMeterVisionReview(requesterLogin, requesterRole, activeReview.protocolId, activeReview.visionDraftId, annotationIds, finalizeKey)
        }
        message.value = "Review zakończony (${finalized.status})."
        finalizedProposalText.value = finalized.approvedProposals
            .joinToString("\n") { "${waterMeterFieldLabel(it.fieldName)}: ${it.value}" }
            .ifBlank { "Brak zatwierdzonych wartości." }
    } catch (exception: Exception) {
        error.value = exception.message ?: "Nie udało się zakończyć review."
    } finally {
        saving.value = false
    }
}

@Composable
internal fun WaterMeterVisionReviewProposals(proposals: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Zatwierdzone wartości", style = MaterialTheme.typography.titleSmall)
            Text(proposals)
        }
    }
}

@Composable
internal fun ReviewFieldSelector(fieldName: String, onFieldSelected: (String) -> Unit) {
    Row(modifier = Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        waterMeterReviewFieldNames.forEach { field ->
            FilterChip(selected = field == fieldName, onClick = { onFieldSelected(field) }, label = { Text(waterMeterFieldLabel(field)) })
        }
    }
}

@Composable
internal fun WaterMeterVisionReviewButtonContent(saving: Boolean) {
    Text(if (saving) "Zapisywanie..." else "Zapisz adnotację")
}

/**
 * Saves the editor's annotation on the photo, then starts the editor afresh on the same photo and
 * reloads the review so the annotation shows in it.
 */
internal suspend fun submitReview(
    backendRepository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    activeReview: WaterMeterVisionReviewResponse,
    photo: WaterMeterVisionReviewPhoto,
    suggestion: WaterMeterOcrSuggestion?,
    analysis: WaterMeterVisionReviewAnalysis,
    annotationKey: String,
    editor: MutableState<WaterMeterVisionReviewEditorState>,
    scope: CoroutineScope,
    selectedDraftId: MutableState<String>,
    protocolId: String,
    message: MutableState<String?>,
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    review: MutableState<WaterMeterVisionReviewResponse?>,
) {
    val state = editor.value
    try {
        val request = WaterMeterVisionReviewAnnotationRequest(
            protocolId = protocolId,
            visionDraftId = activeReview.visionDraftId,
            visionDraftHash = activeReview.visionDraftHash,
            photo = photo,
            rectangle = state.rectangle ?: state.rectangles.last().rectangle,
            fieldName = state.fieldName,
            modelValue = suggestion?.value.orEmpty(),
            rawText = suggestion?.rawText.orEmpty(),
            confidence = suggestion?.confidence ?: 0.0,
            model = analysis.model,
            version = analysis.version,
            promptVersion = analysis.promptVersion,
            userValue = state.userValue,
            decision = state.decision,
            idempotencyKey = annotationKey,
        ).let { if (state.rectangles.isEmpty()) it else it.copy(rectangles = state.rectangles) }
        val saved = withContext(Dispatchers.IO) { backendRepository.saveWaterMeterVisionReviewAnnotation(requesterLogin, requesterRole, request) }
        message.value = "Zapisano adnotację ${saved.annotationId} (${saved.reviewStatus})."
        editor.value = WaterMeterVisionReviewEditorState(selectedPhotoId = state.selectedPhotoId)
        loading.value = true
        scope.launch {
            try {
                review.value = withContext(Dispatchers.IO) {
                    loadWaterMeterVisionReview(backendRepository, requesterLogin, requesterRole, protocolId, selectedDraftId)
                }
            } catch (exception: Exception) {
                error.value = exception.message ?: "Nie udało się odświeżyć analizy."
            } finally {
                loading.value = false
            }
        }
    } catch (exception: Exception) {
        error.value = exception.message ?: "Nie udało się zapisać adnotacji."
    } finally {
        saving.value = false
    }
}

/**
 * A photo of the review, fetched with the requester's headers. A drag draws a new rectangle while
 * drawing, moves or resizes one while editing, and otherwise zooms and pans the photo.
 */
@Composable
internal fun PrivateReviewPhoto(
    photo: WaterMeterVisionReviewPhoto,
    requesterLogin: String,
    requesterRole: String,
    backendRepository: BackendRepository,
    rectangles: List<WaterMeterReviewRectangleEntry>,
    activeRectangleId: String,
    drawingEnabled: Boolean,
    editingEnabled: Boolean,
    onDraftRectangleChanged: (WaterMeterReviewRectangle?) -> Unit,
    onActiveRectangleChanged: (String) -> Unit,
    onRectangleGeometryChanged: (String, WaterMeterReviewRectangle) -> Unit,
) {
    val bitmapState = remember(photo.photoId) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(photo.photoId) { mutableStateOf(false) }
    LaunchedEffect(photo.photoId) {
        bitmapState.value = runCatching {
            withContext(Dispatchers.IO) {
                val file = backendRepository.downloadWaterMeterProtocolFile(requesterLogin, requesterRole, photo.url)
                BitmapFactory.decodeByteArray(file.bytes, 0, file.bytes.size)
            }
        }.getOrNull()
        failed.value = bitmapState.value == null
    }
    val image = bitmapState.value
    if (image == null) {
        Text(if (failed.value) "Nie udało się wczytać zdjęcia." else "Wczytywanie zdjęcia...")
        return
    }
    // Gestures outlive recompositions, so they read the latest rectangles and callbacks.
    val currentRectangles = rememberUpdatedState(rectangles)
    val currentOnDraft = rememberUpdatedState(onDraftRectangleChanged)
    val currentOnActive = rememberUpdatedState(onActiveRectangleChanged)
    val currentOnGeometry = rememberUpdatedState(onRectangleGeometryChanged)
    val draft = remember(photo.photoId, rectangles.size) { mutableStateOf<WaterMeterReviewRectangle?>(null) }
    val scale = remember(photo.photoId) { mutableStateOf(1f) }
    val offset = remember(photo.photoId) { mutableStateOf(Offset.Zero) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    fun point(position: Offset): WaterMeterReviewPoint = reviewPointFromViewport(
        position.x,
        position.y,
        waterMeterReviewViewport(size.value.width.toFloat(), size.value.height.toFloat(), image.width.toFloat(), image.height.toFloat()),
    )
    fun hit(point: WaterMeterReviewPoint): ReviewRectangleEditGesture? = currentRectangles.value.asReversed().firstNotNullOfOrNull { entry ->
        reviewRectangleHitHandle(entry.rectangle, point).takeIf { it != WaterMeterReviewRectangleHandle.NONE }
            ?.let { handle -> ReviewRectangleEditGesture(entry.rectangleId, entry.rectangle, point, handle) }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
            .clipToBounds()
            .pointerInput(drawingEnabled, editingEnabled) {
                if (!drawingEnabled && !editingEnabled) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
                        offset.value += pan
                    }
                }
            },
    ) {
        // The gestures below sit inside the zoom layer, so their positions are the photo's own.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    translationX = offset.value.x
                    translationY = offset.value.y
                }
                .onSizeChanged { size.value = it }
                .pointerInput(drawingEnabled, editingEnabled) {
                    if (drawingEnabled) {
                        var start = WaterMeterReviewPoint(0f, 0f)
                        detectDragGestures(onDragStart = { start = point(it) }) { change, _ ->
                            draft.value = reviewRectangleFromPoints(start, point(change.position))
                            currentOnDraft.value(draft.value)
                        }
                    } else if (editingEnabled) {
                        var gesture: ReviewRectangleEditGesture? = null
                        detectDragGestures(
                            onDragStart = { position ->
                                gesture = hit(point(position))
                                gesture?.let { currentOnActive.value(it.rectangleId) }
                            },
                            onDragEnd = { gesture = null },
                        ) { change, _ ->
                            val active = gesture ?: return@detectDragGestures
                            val now = point(change.position)
                            val updated = if (active.handle == WaterMeterReviewRectangleHandle.MOVE) {
                                moveReviewRectangle(active.original, now.x - active.start.x, now.y - active.start.y)
                            } else {
                                resizeReviewRectangle(active.original, active.handle, now)
                            }
                            updated?.let { currentOnGeometry.value(active.rectangleId, it) }
                        }
                    }
                }
                .pointerInput(editingEnabled) {
                    if (editingEnabled) {
                        detectTapGestures { position -> hit(point(position))?.let { currentOnActive.value(it.rectangleId) } }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = "Zdjęcie ${photo.photoId}",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            Canvas(modifier = Modifier.fillMaxSize()) {
                val viewport = waterMeterReviewViewport(this.size.width, this.size.height, image.width.toFloat(), image.height.toFloat())
                (rectangles.map { it.rectangleId to it.rectangle } + listOfNotNull(draft.value?.let { "" to it })).forEach { (id, rectangle) ->
                    val area = reviewRectangleToViewport(rectangle, viewport)
                    drawRect(
                        color = if (id == activeRectangleId || id.isEmpty()) Color.Red else Color.Yellow,
                        topLeft = Offset(area.left, area.top),
                        size = Size(area.width, area.height),
                        style = Stroke(width = 3f),
                    )
                }
            }
        }
    }
}
