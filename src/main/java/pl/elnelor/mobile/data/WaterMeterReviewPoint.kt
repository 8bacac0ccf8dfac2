package pl.elnelor.mobile.data

/**
 * A point on a photo in normalized coordinates (fractions of the image width and height).
 */
data class WaterMeterReviewPoint(
    val x: Float,
    val y: Float,
)
