package pl.elnelor.mobile.data

/**
 * A marked region of the photo in normalized coordinates: x and y are the top-left corner, and
 * the whole rectangle lies inside the unit square.
 */
data class WaterMeterReviewRectangle(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * A rectangle with no extent is invalid. The small tolerance absorbs float rounding of x + width
     * for a rectangle that reaches the photo's edge.
     */
    val isValid: Boolean
        get() = x >= 0f && y >= 0f && width > 0f && height > 0f &&
            x + width <= 1.0001f && y + height <= 1.0001f
}
