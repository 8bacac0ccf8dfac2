/*
 * Holds the reply to an annotation submission: the annotation id, two status strings and two
 * boolean flags.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewAnnotationResponse(
    val status: String,
    val annotationId: String,
    val reviewStatus: String,
    val protocolMutation: Boolean,
    val autoLearning: Boolean,
)
