/*
 * Holds one photo's id, SHA-256 text, type and stage with sequence numbers; stage defaults to
 * empty and zero.
 */
package pl.elnelor.mobile.data

data class WaterMeterOcrEvidence(
    val photoId: String,
    val sha256: String,
    val photoType: String,
    val photoTypeSequence: Int,
    val photoStage: String = "",
    val photoStageSequence: Int = 0,
)
