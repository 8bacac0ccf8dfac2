/*
 * Holds one review annotation: the user's value for a field, their decision, and an optional
 * rectangle.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewAnnotation(
    val annotationId: String,
    val fieldName: String,
    val userValue: String,
    val decision: WaterMeterReviewDecision,
    val rectangle: WaterMeterReviewRectangle?,
)
