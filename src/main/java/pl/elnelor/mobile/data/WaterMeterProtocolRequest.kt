/*
 * Input for saving one meter replacement protocol: location and date, serial, water type and seal
 * for each meter, plus an idempotency key.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolRequest(
    val buildingId: String,
    val address: String,
    val apartment: String,
    val protocolDate: String,
    val oldMeterSerial: String,
    val oldMeterProductionDate: String,
    val oldWaterType: String,
    val oldSealNumber: String,
    val newMeterSerial: String,
    val newWaterType: String,
    val newSealNumber: String,
    val idempotencyKey: String
)
