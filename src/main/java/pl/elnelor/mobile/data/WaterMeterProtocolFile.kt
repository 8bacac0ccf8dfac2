/*
 * Pairs raw bytes with a content type; data-class equality compares the ByteArray by reference.
 */
package pl.elnelor.mobile.data

data class WaterMeterProtocolFile(
    val bytes: ByteArray,
    val contentType: String,
)
