/*
 * Bundles one field review: the draft id and hash, the photo and its rectangle, the model's
 * reading with its confidence and versions, the user's value and decision, and an idempotency key.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewAnnotationRequest(
    val protocolId: String,
    val visionDraftId: String,
    val visionDraftHash: String,
    val photo: WaterMeterVisionReviewPhoto,
    val rectangle: WaterMeterReviewRectangle,
    val fieldName: String,
    val modelValue: String,
    val rawText: String,
    val confidence: Double,
    val model: String,
    val version: String,
    val promptVersion: String,
    val userValue: String,
    val decision: WaterMeterReviewDecision,
    val idempotencyKey: String,
    // Without an explicit list, the single rectangle is sent as one legacy entry
    val rectangles: List<WaterMeterReviewRectangleEntry> = listOf(
        WaterMeterReviewRectangleEntry(
            "rect-legacy-00000001",
            photo.photoId,
            fieldName,
            rectangle,
        ),
    ),
)
