/*
 * Immutable record of one SMS inbox entry: id, sender, body and millisecond date.
 */
package pl.elnelor.mobile.ui

internal data class SmsInboxItem(
    val id: String,
    val sender: String,
    val body: String,
    val dateMillis: Long
)
