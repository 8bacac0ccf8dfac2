/*
 * Holds a float left and top position with a width and height.
 */
package pl.elnelor.mobile.data

data class WaterMeterReviewViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
