/*
 * Holds one protocol photo's metadata, and storedName and sha256 default to empty strings.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolPhotoFile(
    val photoId: String,
    val originalName: String,
    val storedName: String = "",
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String = "",
    val downloadUrl: String
)
