/*
 * Immutable value for one location reading: coordinates, accuracy in meters, provider and age.
 */
package pl.elnelor.mobile.tracking

data class GeoportalLocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val provider: String,
    val ageMillis: Long,
)
