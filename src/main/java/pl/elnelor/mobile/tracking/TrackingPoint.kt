/*
 * Immutable record of one location fix, with optional battery level.
 */
package pl.elnelor.mobile.tracking

data class TrackingPoint(
    val timestampMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val provider: String,
    val batteryPercent: Int?,
)
