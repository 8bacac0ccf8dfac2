/*
 * Records one rectangle marked on a photo for a named field, with a label and a creation time that
 * defaults to construction time.
 */
package pl.elnelor.mobile.data

data class WaterMeterReviewRectangleEntry(
    val rectangleId: String,
    val photoId: String,
    val fieldName: String,
    val rectangle: WaterMeterReviewRectangle,
    val createdAt: Long = System.currentTimeMillis(),
    val label: String = "",
) {
    /**
     * True only when the id is "rect-" plus 8 to 80 letters, digits, underscores or hyphens, the
     * photo id is non-blank, the field name is in the known set, and the rectangle is valid;
     * "rect-abc" fails with only three characters.
     */
    val isValid: Boolean
        get() = rectangleId.matches(Regex("rect-[A-Za-z0-9_-]{8,80}")) &&
            photoId.isNotBlank() &&
            fieldName in waterMeterReviewFieldNames &&
            rectangle.isValid
}
