/*
 * Request to draft from photos; processKey and version have defaults, but idempotencyKey must be
 * passed.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionDraftRequest(
    val protocolId: String,
    val photoIds: List<String>,
    val processKey: String = "water_meter_photo_extract",
    val version: String = "water-meter-vision-v1",
    val idempotencyKey: String,
)
