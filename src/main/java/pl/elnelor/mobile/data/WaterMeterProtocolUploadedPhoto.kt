/*
 * Describes one uploaded photo by status, id, byte size and sha256 string; the type, stage and
 * count fields default to empty or zero.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolUploadedPhoto(
    val status: String,
    val photoId: String,
    val sizeBytes: Long,
    val sha256: String,
    val mimeType: String = "",
    val photoType: String = "",
    val photoTypeSequence: Int = 0,
    val photoStage: String = "",
    val photoStageSequence: Int = 0,
    val photoCount: Int = 0,
)
