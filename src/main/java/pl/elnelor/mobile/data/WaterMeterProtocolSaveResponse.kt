/*
 * Save result carrying a status separate from protocolStatus, plus id and PDF links.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolSaveResponse(
    val status: String,
    val protocolId: String,
    val protocolStatus: String,
    val pdfPreviewUrl: String,
    val pdfDownloadUrl: String
)
