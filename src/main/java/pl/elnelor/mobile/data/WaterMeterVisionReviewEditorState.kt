/*
 * Holds one review entry's editable state; canSubmit checks photo, field name, marked area and
 * value before it may be sent.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewEditorState(
    val selectedPhotoId: String = "",
    val fieldName: String = "oldMeterSerial",
    val decision: WaterMeterReviewDecision = WaterMeterReviewDecision.ACCEPTED,
    val userValue: String = "",
    val rectangle: WaterMeterReviewRectangle? = null,
    val rectangles: List<WaterMeterReviewRectangleEntry> = emptyList(),
    val activeRectangleId: String = "",
    val undo: List<List<WaterMeterReviewRectangleEntry>> = emptyList(),
) {
    fun canSubmit(): Boolean {
        if (selectedPhotoId.isBlank() || fieldName !in waterMeterReviewFieldNames) return false
        // A non-empty rectangles list suffices even when rectangle is null or invalid.
        if (rectangles.isEmpty() && (rectangle == null || !rectangle.isValid)) return false
        // Only ACCEPTED and CORRECTED need a non-blank trimmed userValue; any other decision
        // passes.
        return decision !in setOf(
            WaterMeterReviewDecision.ACCEPTED,
            WaterMeterReviewDecision.CORRECTED,
        ) || userValue.trim().isNotBlank()
    }
}
