/*
 * Immutable data class for one stored water meter replacement protocol: old and new meter serials,
 * who performed it, PDF links, a status and its photos.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolRecord(
    val protocolId: String,
    val protocolDate: String,
    val buildingId: String = "",
    val buildingAddress: String,
    val unitNumber: String,
    val performedBy: String,
    val oldMeterSerialNumber: String,
    val newMeterSerialNumber: String,
    val pdfPreviewUrl: String,
    val pdfDownloadUrl: String,
    val status: String,
    val photos: List<WaterMeterProtocolPhotoFile>
)
