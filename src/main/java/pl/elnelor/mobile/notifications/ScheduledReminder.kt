/*
 * Immutable value holding one reminder's ids, address, trigger time, display texts and urgency.
 */
package pl.elnelor.mobile.notifications

data class ScheduledReminder(
    val reminderId: String,
    val orderId: String,
    val address: String,
    val triggerAtMillis: Long,
    val title: String,
    val description: String,
    val urgent: Boolean,
)
