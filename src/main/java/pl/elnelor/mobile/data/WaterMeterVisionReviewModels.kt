/*
 * Supports human review of water meter vision suggestions: it checks annotation payloads, runs a
 * pure reducer for an editor that draws rectangles on photos, maps between container pixels and
 * normalized 0..1 image coordinates, and converts requests and responses to and from JSON. A touch
 * is mapped through the viewport to a normalized point, turned into a rectangle by the build, move
 * or resize helpers, and applied to editor state by the reducer. The reducer enforces the same
 * count and overlap limits that isContractValid checks later, so rectangles the editor accepts
 * also pass validation before serialization. The response parsers read keys with opt getters, so
 * missing keys become empty strings, zeros, false or skipped entries; only two of them throw.
 */
package pl.elnelor.mobile.data

import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound on annotation ids in one finalize request; the finalize builder requires between 1
 * and this many.
 */
internal const val WATER_METER_REVIEW_MAX_ANNOTATIONS = 100

/**
 * Cap on rectangles in one annotation, checked by the validator and by the reducer before an add.
 */
internal const val WATER_METER_REVIEW_MAX_RECTANGLES_PER_ANNOTATION = 350

/**
 * Cap on rectangles sharing the same photoId and fieldName pair, applied per group and not across
 * the whole annotation.
 */
internal const val WATER_METER_REVIEW_MAX_RECTANGLES_PER_PHOTO_FIELD = 50

/**
 * Field names accepted by the validator and by the SelectField event; any other name is rejected
 * or ignored. The candidate parser emits these same names.
 */
internal val waterMeterReviewFieldNames = setOf(
    "oldMeterSerial",
    "oldMeterProductionDate",
    "oldWaterType",
    "oldSealNumber",
    "newMeterSerial",
    "newWaterType",
    "newSealNumber",
)

/**
 * Returns false as soon as any rule fails: identifiers must be non-blank, photoSequence positive,
 * confidence within 0..1 inclusive (NaN fails), and the idempotency key 12 to 160 characters long.
 * There must be 1 to 350 rectangles with unique ids, and no photo and field group may hold more
 * than 50 or contain an overlapping pair. The pair check is quadratic, but the group limit keeps
 * it to at most 1225 comparisons. A non-blank trimmed userValue is required only for ACCEPTED and
 * CORRECTED decisions.
 */
internal fun WaterMeterVisionReviewAnnotationRequest.isContractValid(): Boolean {
    if (
        protocolId.isBlank() ||
        visionDraftId.isBlank() ||
        visionDraftHash.isBlank() ||
        photo.photoId.isBlank() ||
        photo.sha256.isBlank() ||
        photo.photoType.isBlank() ||
        photo.photoStage.isBlank() ||
        photo.photoSequence <= 0 ||
        !rectangle.isValid ||
        fieldName !in waterMeterReviewFieldNames ||
        confidence !in 0.0..1.0 ||
        model.isBlank() ||
        version.isBlank() ||
        promptVersion.isBlank() ||
        idempotencyKey.length !in 12..160 ||
        rectangles.isEmpty() ||
        rectangles.size > WATER_METER_REVIEW_MAX_RECTANGLES_PER_ANNOTATION ||
        !rectangles.all { it.isValid } ||
        rectangles.map { it.rectangleId }.distinct().size != rectangles.size ||
        // Per photo and field: bounded count and no overlapping rectangles.
        rectangles.groupBy { it.photoId to it.fieldName }.any { (_, geometry) ->
            geometry.size > WATER_METER_REVIEW_MAX_RECTANGLES_PER_PHOTO_FIELD ||
                geometry.indices.any { first ->
                    ((first + 1) until geometry.size).any { second ->
                        rectanglesOverlap(geometry[first].rectangle, geometry[second].rectangle)
                    }
                }
        } ||
        (decision in setOf(WaterMeterReviewDecision.ACCEPTED, WaterMeterReviewDecision.CORRECTED) &&
            userValue.trim().isBlank())
    ) {
        return false
    }
    return true
}

/**
 * Uses strict less-than, so rectangles that only share an edge do not overlap. Example: left x 0.1
 * width 0.2 ends at 0.3, and right starts at x 0.3; then max is 0.3 and min is 0.3, 0.3 < 0.3 is
 * false, so there is no overlap.
 */
internal fun rectanglesOverlap(
    left: WaterMeterReviewRectangle,
    right: WaterMeterReviewRectangle,
): Boolean = maxOf(left.x, right.x) < minOf(left.x + left.width, right.x + right.width) &&
    maxOf(left.y, right.y) < minOf(left.y + left.height, right.y + right.height)

/**
 * Pure reducer that returns either a copy or the same instance when an event is rejected. Each
 * geometry change pushes the prior rectangles list onto undo, and takeLast(19) plus the new entry
 * keeps the history at no more than 20 snapshots.
 */
internal fun reduceWaterMeterVisionReviewEditor(
    state: WaterMeterVisionReviewEditorState,
    event: WaterMeterVisionReviewEditorEvent,
): WaterMeterVisionReviewEditorState = when (event) {
    is WaterMeterVisionReviewEditorEvent.SelectPhoto -> state.copy(selectedPhotoId = event.photoId, rectangle = null)
    is WaterMeterVisionReviewEditorEvent.SelectField -> if (event.fieldName in waterMeterReviewFieldNames) {
        state.copy(fieldName = event.fieldName)
    } else {
        // Unknown field names leave the state untouched, so fieldName always stays within the
        // allowed set.
        state
    }
    is WaterMeterVisionReviewEditorEvent.SelectDecision -> state.copy(decision = event.decision)
    is WaterMeterVisionReviewEditorEvent.ChangeUserValue -> state.copy(userValue = event.value)
    is WaterMeterVisionReviewEditorEvent.ChangeRectangle -> state.copy(
        rectangle = event.rectangle?.takeIf(WaterMeterReviewRectangle::isValid),
    )
    is WaterMeterVisionReviewEditorEvent.AddRectangle ->
        if (
            event.rectangle.isValid &&
            state.rectangles.size < WATER_METER_REVIEW_MAX_RECTANGLES_PER_ANNOTATION &&
            state.rectangles.count {
                // The existing count for this photo and field must be below 50, so an accepted add
                // brings the group to at most 50.
                it.photoId == event.rectangle.photoId &&
                    it.fieldName == event.rectangle.fieldName
            } < WATER_METER_REVIEW_MAX_RECTANGLES_PER_PHOTO_FIELD &&
            state.rectangles.none {
                // Overlap is checked only within the same photo and field, so rectangles for
                // different fields may cover the same area.
                it.photoId == event.rectangle.photoId &&
                    it.fieldName == event.rectangle.fieldName &&
                    rectanglesOverlap(it.rectangle, event.rectangle.rectangle)
            }
        ) {
            // The added rectangle becomes the active one, and the list as it stood before the add
            // is stored for undo.
            state.copy(
                rectangles = state.rectangles + event.rectangle,
                activeRectangleId = event.rectangle.rectangleId,
                undo = (state.undo.takeLast(19) + listOf(state.rectangles)),
            )
        } else {
            // A rejected add changes nothing and records no undo entry.
            state
        }
    is WaterMeterVisionReviewEditorEvent.UpdateRectangle -> {
        // An unknown id returns the incoming state from the reducer with no undo entry.
        val candidate = state.rectangles.firstOrNull { it.rectangleId == event.rectangleId }
            ?: return state
        // Only the geometry changes; id, photo, field and other properties of the existing entry
        // are kept.
        val updated = candidate.copy(rectangle = event.rectangle)
        if (
            event.rectangle.isValid &&
            state.rectangles.none {
                // The rectangle being edited is excluded, so shifting it across part of its own
                // old area is not treated as an overlap.
                it.rectangleId != event.rectangleId &&
                    it.photoId == candidate.photoId &&
                    it.fieldName == candidate.fieldName &&
                rectanglesOverlap(it.rectangle, event.rectangle)
            }
        ) {
            // map keeps list order, so the edited rectangle stays in its position.
            state.copy(
                rectangles = state.rectangles.map {
                    if (it.rectangleId == event.rectangleId) updated else it
                },
                activeRectangleId = event.rectangleId,
                undo = (state.undo.takeLast(19) + listOf(state.rectangles)),
            )
        } else {
            state
        }
    }
    is WaterMeterVisionReviewEditorEvent.SelectRectangle -> state.copy(
        activeRectangleId = event.rectangleId,
    )
    is WaterMeterVisionReviewEditorEvent.RemoveActiveRectangle -> state.copy(
        rectangles = state.rectangles.filterNot { it.rectangleId == state.activeRectangleId },
        activeRectangleId = "",
        undo = (state.undo.takeLast(19) + listOf(state.rectangles)),
    )
    is WaterMeterVisionReviewEditorEvent.ClearRectangles -> state.copy(
        rectangles = emptyList(),
        activeRectangleId = "",
        undo = (state.undo.takeLast(19) + listOf(state.rectangles)),
    )
    is WaterMeterVisionReviewEditorEvent.UndoRectangles -> {
        // With an empty history the state is returned unchanged. Otherwise the newest snapshot
        // replaces the rectangles and is dropped from history, because no redo stack is kept. The
        // last rectangle in the restored list becomes active, or the empty string if the list is
        // empty.
        val previous = state.undo.lastOrNull() ?: return state
        state.copy(
            rectangles = previous,
            activeRectangleId = previous.lastOrNull()?.rectangleId.orEmpty(),
            undo = state.undo.dropLast(1),
        )
    }
}

/**
 * Builds a rectangle from a drag in any direction, taking min and max per axis and then clamping
 * to 0..1. Example: start (0.8, 0.2) and end (0.3, 0.6) give x 0.3, y 0.2, width 0.5, height 0.4.
 * Returns null when the result fails isValid.
 */
internal fun reviewRectangleFromPoints(
    start: WaterMeterReviewPoint,
    end: WaterMeterReviewPoint,
): WaterMeterReviewRectangle? {
    val left = min(start.x, end.x).coerceIn(0.0f, 1.0f)
    val top = min(start.y, end.y).coerceIn(0.0f, 1.0f)
    val right = max(start.x, end.x).coerceIn(0.0f, 1.0f)
    val bottom = max(start.y, end.y).coerceIn(0.0f, 1.0f)
    return WaterMeterReviewRectangle(left, top, right - left, bottom - top)
        .takeIf(WaterMeterReviewRectangle::isValid)
}

/**
 * Fits the image into the container at its own aspect ratio and centres it, leaving bands on one
 * axis. Example: a 400x400 container and an 800x600 image give a ratio of 1.333, above 1, so the
 * image is 400 wide and 300 tall, with left 0 and top 50. Any non-positive dimension yields an
 * all-zero viewport.
 */
internal fun waterMeterReviewViewport(
    containerWidth: Float,
    containerHeight: Float,
    imageWidth: Float,
    imageHeight: Float,
): WaterMeterReviewViewport {
    if (containerWidth <= 0f || containerHeight <= 0f || imageWidth <= 0f || imageHeight <= 0f) {
        return WaterMeterReviewViewport(0f, 0f, 0f, 0f)
    }
    // A wider aspect ratio than the container fills the width and derives the height; otherwise
    // the image fills the height and derives the width.
    val rendered = if (imageWidth / imageHeight > containerWidth / containerHeight) {
        containerWidth to containerWidth / (imageWidth / imageHeight)
    } else {
        containerHeight * (imageWidth / imageHeight) to containerHeight
    }
    return WaterMeterReviewViewport(
        left = (containerWidth - rendered.first) / 2f,
        top = (containerHeight - rendered.second) / 2f,
        width = rendered.first,
        height = rendered.second,
    )
}

/**
 * Converts a container pixel into normalized image coordinates and clamps each axis, so touches in
 * the bands snap to the image edge. Example: with the viewport above, (200, 30) gives x 0.5 and y
 * (30-50)/300, which clamps to 0. A zero-sized viewport returns the origin instead of dividing by
 * zero.
 */
internal fun reviewPointFromViewport(
    x: Float,
    y: Float,
    viewport: WaterMeterReviewViewport,
): WaterMeterReviewPoint {
    if (viewport.width <= 0f || viewport.height <= 0f) {
        return WaterMeterReviewPoint(0f, 0f)
    }
    return WaterMeterReviewPoint(
        ((x - viewport.left) / viewport.width).coerceIn(0f, 1f),
        ((y - viewport.top) / viewport.height).coerceIn(0f, 1f),
    )
}

/**
 * Inverse of the point mapping, reusing the viewport type to hold a pixel rectangle. Example:
 * rectangle (0.25, 0.5, 0.5, 0.25) in the viewport above gives left 100, top 200, width 200 and
 * height 75.
 */
internal fun reviewRectangleToViewport(
    rectangle: WaterMeterReviewRectangle,
    viewport: WaterMeterReviewViewport,
): WaterMeterReviewViewport = WaterMeterReviewViewport(
    left = viewport.left + rectangle.x * viewport.width,
    top = viewport.top + rectangle.y * viewport.height,
    width = rectangle.width * viewport.width,
    height = rectangle.height * viewport.height,
)

/**
 * Hit-tests in normalized coordinates, where tolerance is a fraction of image width or height.
 * Corners are checked before MOVE, and TOP_LEFT wins when the rectangle is smaller than twice the
 * tolerance. Example: for (0.2, 0.2, 0.4, 0.3), the point (0.61, 0.21) is TOP_RIGHT, (0.4, 0.3) is
 * MOVE, and (0.62, 0.35) is NONE because it lies outside and near no corner.
 */
internal fun reviewRectangleHitHandle(
    rectangle: WaterMeterReviewRectangle,
    point: WaterMeterReviewPoint,
    tolerance: Float = 0.035f,
): WaterMeterReviewRectangleHandle {
    val right = rectangle.x + rectangle.width
    val bottom = rectangle.y + rectangle.height
    val nearLeft = kotlin.math.abs(point.x - rectangle.x) <= tolerance
    val nearRight = kotlin.math.abs(point.x - right) <= tolerance
    val nearTop = kotlin.math.abs(point.y - rectangle.y) <= tolerance
    val nearBottom = kotlin.math.abs(point.y - bottom) <= tolerance
    return when {
        nearLeft && nearTop -> WaterMeterReviewRectangleHandle.TOP_LEFT
        nearRight && nearTop -> WaterMeterReviewRectangleHandle.TOP_RIGHT
        nearLeft && nearBottom -> WaterMeterReviewRectangleHandle.BOTTOM_LEFT
        nearRight && nearBottom -> WaterMeterReviewRectangleHandle.BOTTOM_RIGHT
        point.x in rectangle.x..right && point.y in rectangle.y..bottom -> WaterMeterReviewRectangleHandle.MOVE
        else -> WaterMeterReviewRectangleHandle.NONE
    }
}

/**
 * Translates while keeping size and clamping the rectangle inside the image. Example: x 0.7 with
 * width 0.4 moved by 0.2 clamps to 0.6. Width and height must not exceed 1, otherwise coerceIn
 * gets an empty range and throws.
 */
internal fun moveReviewRectangle(
    rectangle: WaterMeterReviewRectangle,
    deltaX: Float,
    deltaY: Float,
): WaterMeterReviewRectangle = rectangle.copy(
    x = (rectangle.x + deltaX).coerceIn(0f, 1f - rectangle.width),
    y = (rectangle.y + deltaY).coerceIn(0f, 1f - rectangle.height),
)

/**
 * The dragged corner follows the point while the opposite corner stays fixed, and each side is
 * kept at least minimumSize. Example: BOTTOM_RIGHT on (0.2, 0.2, 0.4, 0.3) dragged to (0.1, 0.9)
 * gives width 0.21-0.2 = 0.01 and height 0.7. MOVE and NONE return null.
 */
internal fun resizeReviewRectangle(
    rectangle: WaterMeterReviewRectangle,
    handle: WaterMeterReviewRectangleHandle,
    point: WaterMeterReviewPoint,
    minimumSize: Float = 0.01f,
): WaterMeterReviewRectangle? {
    val left = rectangle.x
    val top = rectangle.y
    val right = rectangle.x + rectangle.width
    val bottom = rectangle.y + rectangle.height
    // The point is clamped first, so no resized edge can leave the image.
    val x = point.x.coerceIn(0f, 1f)
    val y = point.y.coerceIn(0f, 1f)
    val updated = when (handle) {
        // The same capped coordinate sets both position and size, which keeps the right and bottom
        // edges exactly where they were.
        WaterMeterReviewRectangleHandle.TOP_LEFT -> WaterMeterReviewRectangle(
            x = x.coerceAtMost(right - minimumSize),
            y = y.coerceAtMost(bottom - minimumSize),
            width = right - x.coerceAtMost(right - minimumSize),
            height = bottom - y.coerceAtMost(bottom - minimumSize),
        )
        WaterMeterReviewRectangleHandle.TOP_RIGHT -> WaterMeterReviewRectangle(
            x = left,
            y = y.coerceAtMost(bottom - minimumSize),
            width = x.coerceAtLeast(left + minimumSize) - left,
            height = bottom - y.coerceAtMost(bottom - minimumSize),
        )
        WaterMeterReviewRectangleHandle.BOTTOM_LEFT -> WaterMeterReviewRectangle(
            x = x.coerceAtMost(right - minimumSize),
            y = top,
            width = right - x.coerceAtMost(right - minimumSize),
            height = y.coerceAtLeast(top + minimumSize) - top,
        )
        WaterMeterReviewRectangleHandle.BOTTOM_RIGHT -> WaterMeterReviewRectangle(
            x = left,
            y = top,
            width = x.coerceAtLeast(left + minimumSize) - left,
            height = y.coerceAtLeast(top + minimumSize) - top,
        )
        WaterMeterReviewRectangleHandle.NONE,
        WaterMeterReviewRectangleHandle.MOVE -> return null
    }
    // Returns null when the resized result fails isValid.
    return updated.takeIf(WaterMeterReviewRectangle::isValid)
}

/**
 * Serializes an annotation only after validation; require throws IllegalArgumentException for an
 * invalid payload, so none is ever sent. Both the single rectangle and the rectangles array are
 * written.
 */
internal fun buildWaterMeterVisionReviewAnnotationJson(
    payload: WaterMeterVisionReviewAnnotationRequest,
): JSONObject {
    require(payload.isContractValid()) { "Nieprawidłowy kontrakt adnotacji review." }
    return JSONObject().apply {
        put("protocolId", payload.protocolId)
        put("visionDraftId", payload.visionDraftId)
        put("visionDraftHash", payload.visionDraftHash)
        put("photoId", payload.photo.photoId)
        put("sha256", payload.photo.sha256)
        put("photoType", payload.photo.photoType)
        put("photoStage", payload.photo.photoStage)
        put("photoSequence", payload.photo.photoSequence)
        put(
            "rectangle",
            JSONObject()
                .put("x", payload.rectangle.x)
                .put("y", payload.rectangle.y)
                .put("width", payload.rectangle.width)
                .put("height", payload.rectangle.height),
        )
        // Array items use the key "field", while the top level uses "fieldName". A blank label is
        // left out instead of being sent empty.
        put(
            "rectangles",
            JSONArray().also { geometries ->
                payload.rectangles.forEach { geometry ->
                    geometries.put(
                        JSONObject()
                            .put("rectangleId", geometry.rectangleId)
                            .put("photoId", geometry.photoId)
                            .put("field", geometry.fieldName)
                            .put("x", geometry.rectangle.x)
                            .put("y", geometry.rectangle.y)
                            .put("width", geometry.rectangle.width)
                            .put("height", geometry.rectangle.height)
                            .put("createdAt", geometry.createdAt)
                            .also { item ->
                                geometry.label.takeIf(String::isNotBlank)?.let { item.put("label", it) }
                            },
                    )
                }
            },
        )
        put("fieldName", payload.fieldName)
        put("modelValue", payload.modelValue)
        put("rawText", payload.rawText)
        put("confidence", payload.confidence)
        put("model", payload.model)
        put("version", payload.version)
        put("promptVersion", payload.promptVersion)
        // Trimmed the same way as in the validator's blank check.
        put("userValue", payload.userValue.trim())
        // Sent as the enum constant name, which parseWaterMeterReviewAnnotations reads back with
        // valueOf.
        put("decision", payload.decision.name)
        put("idempotencyKey", payload.idempotencyKey)
    }
}

/**
 * Checks for 1 to 100 distinct annotation ids and a key of 12 to 160 characters, throwing
 * IllegalArgumentException otherwise. protocolId and visionDraftId are written unchecked.
 */
internal fun buildWaterMeterVisionReviewFinalizeJson(
    protocolId: String,
    visionDraftId: String,
    annotationIds: List<String>,
    idempotencyKey: String,
): JSONObject {
    require(annotationIds.isNotEmpty() && annotationIds.size <= WATER_METER_REVIEW_MAX_ANNOTATIONS) {
        "Nieprawidłowa liczba adnotacji review."
    }
    require(annotationIds.distinct().size == annotationIds.size) {
        "Adnotacje review muszą być unikalne."
    }
    require(idempotencyKey.length in 12..160) { "Nieprawidłowy klucz idempotencji review." }
    return JSONObject().apply {
        put("protocolId", protocolId)
        put("visionDraftId", visionDraftId)
        put("annotationIds", JSONArray(annotationIds))
        put("idempotencyKey", idempotencyKey)
    }
}

/**
 * Throws IllegalStateException without an analysis object and IllegalArgumentException for a blank
 * visionDraftId. Other missing values become empty strings, empty lists, or a fixed promptVersion
 * default.
 */
internal fun parseWaterMeterVisionReviewResponse(root: JSONObject): WaterMeterVisionReviewResponse {
    val analysis = root.optJSONObject("analysis")
        ?: throw IllegalStateException("Brak niezmiennej analizy vision.")
    // Read before the candidates because it prefixes every suggestion id.
    val visionDraftId = root.optString("visionDraftId").ifBlank {
        throw IllegalArgumentException("Brak visionDraftId review.")
    }
    val candidates = analysis.optJSONObject("candidates") ?: JSONObject()
    return WaterMeterVisionReviewResponse(
        protocolId = root.optString("protocolId"),
        visionDraftId = visionDraftId,
        visionDraftHash = root.optString("visionDraftHash"),
        analysis = WaterMeterVisionReviewAnalysis(
            model = analysis.optString("model"),
            version = analysis.optString("version"),
            promptVersion = analysis.optString("promptVersion", "water-meter-vision-prompt-v1"),
            suggestions = parseWaterMeterReviewCandidates(candidates, visionDraftId),
        ),
        photos = parseWaterMeterReviewPhotos(root.optJSONArray("photoAccess") ?: JSONArray()),
        annotations = parseWaterMeterReviewAnnotations(root.optJSONArray("annotations") ?: JSONArray()),
    )
}

/**
 * Missing keys become empty strings and false; nothing is validated here.
 */
internal fun parseWaterMeterVisionReviewAnnotationResponse(
    root: JSONObject,
): WaterMeterVisionReviewAnnotationResponse = WaterMeterVisionReviewAnnotationResponse(
    status = root.optString("status"),
    annotationId = root.optString("annotationId"),
    reviewStatus = root.optString("reviewStatus"),
    protocolMutation = root.optBoolean("protocolMutation"),
    autoLearning = root.optBoolean("autoLearning"),
)

/**
 * Entries in approvedProposals that are not JSON objects are skipped.
 */
internal fun parseWaterMeterVisionReviewFinalizeResponse(
    root: JSONObject,
): WaterMeterVisionReviewFinalizeResponse {
    val approved = root.optJSONArray("approvedProposals") ?: JSONArray()
    return WaterMeterVisionReviewFinalizeResponse(
        status = root.optString("status"),
        finalizationId = root.optString("finalizationId"),
        approvedProposals = (0 until approved.length()).mapNotNull { index ->
            approved.optJSONObject(index)?.let { item ->
                WaterMeterReviewApprovedProposal(
                    fieldName = item.optString("fieldName"),
                    value = item.optString("value"),
                    annotationId = item.optString("annotationId"),
                )
            }
        },
        protocolMutation = root.optBoolean("protocolMutation"),
        autoLearning = root.optBoolean("autoLearning"),
    )
}

/**
 * Emits suggestions in a fixed field order. Only oldSealNumbers is an array, and its index goes
 * into the id so each seal suggestion is distinct, for example "d1:oldSealNumber:2"; other fields
 * use index 0.
 */
private fun parseWaterMeterReviewCandidates(
    candidates: JSONObject,
    visionDraftId: String,
): List<WaterMeterOcrSuggestion> = buildList {
    // Local helper that adds to the buildList receiver. Missing objects and blank trimmed values
    // add nothing.
    fun candidate(field: String, value: JSONObject?, index: Int = 0) {
        val safe = value ?: return
        val extracted = safe.optString("value").trim()
        if (extracted.isBlank()) return
        // Non-object evidence entries are skipped. Missing sequences read as 0 and missing
        // confidence as 0.0.
        val sources = safe.optJSONArray("evidence") ?: JSONArray()
        add(
            WaterMeterOcrSuggestion(
                id = "$visionDraftId:$field:$index",
                field = field,
                value = extracted,
                confidence = safe.optDouble("confidence", 0.0),
                rawText = safe.optString("rawText"),
                reason = safe.optString("reason"),
                evidence = (0 until sources.length()).mapNotNull { sourceIndex ->
                    sources.optJSONObject(sourceIndex)?.let { source ->
                        WaterMeterOcrEvidence(
                            photoId = source.optString("photoId"),
                            sha256 = source.optString("sha256"),
                            photoType = source.optString("photoType"),
                            photoTypeSequence = source.optInt("photoTypeSequence"),
                            photoStage = source.optString("photoStage"),
                            photoStageSequence = source.optInt("photoStageSequence"),
                        )
                    }
                },
            ),
        )
    }

    candidate("oldMeterSerial", candidates.optJSONObject("oldMeterSerial"))
    candidate(
        "oldMeterProductionDate",
        candidates.optJSONObject("oldMeterProductionDate"),
    )
    candidate("oldWaterType", candidates.optJSONObject("oldWaterType"))
    // A skipped seal entry still uses up its index, so seal ids can have gaps.
    val oldSeals = candidates.optJSONArray("oldSealNumbers") ?: JSONArray()
    for (index in 0 until oldSeals.length()) {
        candidate("oldSealNumber", oldSeals.optJSONObject(index), index)
    }
    candidate("newMeterSerial", candidates.optJSONObject("newMeterSerial"))
    candidate("newWaterType", candidates.optJSONObject("newWaterType"))
    candidate("newSealNumber", candidates.optJSONObject("newSealNumber"))
}

/**
 * Non-object entries are dropped, and absent fields take empty or zero defaults.
 */
private fun parseWaterMeterReviewPhotos(items: JSONArray): List<WaterMeterVisionReviewPhoto> =
    (0 until items.length()).mapNotNull { index ->
        items.optJSONObject(index)?.let { item ->
            WaterMeterVisionReviewPhoto(
                photoId = item.optString("photoId"),
                sha256 = item.optString("sha256"),
                photoType = item.optString("photoType"),
                photoStage = item.optString("photoStage"),
                photoSequence = item.optInt("photoSequence"),
                url = item.optString("url"),
                requiresAuthenticatedSession = item.optBoolean("requiresAuthenticatedSession"),
            )
        }
    }

/**
 * An annotation whose decision is missing or unknown is dropped entirely. Its rectangle is null
 * when absent or when it fails isValid.
 */
private fun parseWaterMeterReviewAnnotations(
    items: JSONArray,
): List<WaterMeterVisionReviewAnnotation> = (0 until items.length()).mapNotNull { index ->
    items.optJSONObject(index)?.let { item ->
        WaterMeterVisionReviewAnnotation(
            annotationId = item.optString("annotationId"),
            fieldName = item.optString("fieldName"),
            userValue = item.optString("userValue"),
            decision = runCatching {
                // valueOf throws for an unmatched name, and runCatching turns that into null so
                // the entry can be skipped.
                WaterMeterReviewDecision.valueOf(item.optString("decision"))
            }.getOrNull() ?: return@mapNotNull null,
            rectangle = item.optJSONObject("rectangle")?.let { rectangle ->
                WaterMeterReviewRectangle(
                    rectangle.optDouble("x").toFloat(),
                    rectangle.optDouble("y").toFloat(),
                    rectangle.optDouble("width").toFloat(),
                    rectangle.optDouble("height").toFloat(),
                ).takeIf(WaterMeterReviewRectangle::isValid)
            },
        )
    }
}
