/*
 * Seven plain-string form fields for the old and new meter; the production date is kept as text
 * too.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionFormValues(
    val oldMeterSerial: String,
    val oldMeterProductionDate: String,
    val oldWaterType: String,
    val oldSealNumbers: String,
    val newMeterSerial: String,
    val newWaterType: String,
    val newSealNumber: String,
)
