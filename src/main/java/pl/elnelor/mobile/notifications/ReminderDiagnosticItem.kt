/*
 * Holds one labelled diagnostic value with a nullable ok flag.
 */
package pl.elnelor.mobile.notifications

data class ReminderDiagnosticItem(
    val label: String,
    val value: String,
    val ok: Boolean?
)
