/*
 * One review photo: id, hash, type, stage, sequence, URL and authenticated-session flag.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionReviewPhoto(
    val photoId: String,
    val sha256: String,
    val photoType: String,
    val photoStage: String,
    val photoSequence: Int,
    val url: String,
    val requiresAuthenticatedSession: Boolean,
)
