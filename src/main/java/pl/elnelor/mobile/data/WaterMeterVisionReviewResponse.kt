/*
 * Bundles one review's protocol and vision-draft ids with draft hash, analysis, photos and
 * annotations.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewResponse(
    val protocolId: String,
    val visionDraftId: String,
    val visionDraftHash: String,
    val analysis: WaterMeterVisionReviewAnalysis,
    val photos: List<WaterMeterVisionReviewPhoto>,
    val annotations: List<WaterMeterVisionReviewAnnotation>,
)
