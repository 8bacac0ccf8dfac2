package pl.elnelor.mobile.data

/**
 * A marked region on a photo in normalized coordinates: x, y, width and height are fractions of
 * the image size, so a valid rectangle lies inside the unit square and has an extent.
 */
data class WaterMeterReviewRectangle(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    val isValid: Boolean
        get() = x >= 0f && y >= 0f && width > 0f && height > 0f && x + width <= 1f && y + height <= 1f
}
