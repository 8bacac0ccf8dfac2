/*
 * Holds the draft call's status, protocol id and stages, and whether the PDF is ready.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolDraftResponse(
    val status: String,
    val protocolId: String,
    val protocolStatus: String,
    val draftStage: String,
    val pdfReady: Boolean,
)
