package pl.elnelor.mobile.data

/**
 * A point on the photo in normalized coordinates, 0..1 on each axis.
 */
data class WaterMeterReviewPoint(
    val x: Float,
    val y: Float,
)
