package pl.elnelor.mobile.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sets each reminder as an exact alarm that opens ReminderAlarmActivity at its time, and keeps the
 * scheduled reminders in prefs (ReminderDiagnostics counts them there).
 */
object ReminderScheduler {
    private const val PREFS_NAME = "elnelor_scheduled_reminders"
    private const val PREFS_ITEMS = "items"

    /**
     * A reminder with the id of a stored one replaces it, alarm and entry alike.
     */
    fun schedule(context: Context, reminder: ScheduledReminder) {
        val appContext = context.applicationContext
        storeWithout(
            appContext,
            reminder.reminderId,
            JSONObject()
                .put("reminderId", reminder.reminderId)
                .put("orderId", reminder.orderId)
                .put("address", reminder.address)
                .put("triggerAtMillis", reminder.triggerAtMillis)
                .put("title", reminder.title)
                .put("description", reminder.description)
                .put("urgent", reminder.urgent),
        )
        val alarmIntent = Intent(appContext, ReminderAlarmActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("reminderId", reminder.reminderId)
            .putExtra("orderId", reminder.orderId)
            .putExtra("address", reminder.address)
            .putExtra("title", reminder.title)
            .putExtra("description", reminder.description)
            .putExtra("urgent", reminder.urgent)
        val operation = alarmPendingIntent(appContext, reminder.reminderId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)!!
        // An alarm clock is exact, fires in doze and may open an activity over the lock screen.
        appContext.getSystemService(AlarmManager::class.java)
            ?.setAlarmClock(AlarmManager.AlarmClockInfo(reminder.triggerAtMillis, operation), operation)
    }

    /**
     * Drops the stored reminder and its alarm, if one is still pending.
     */
    fun removeStoredReminder(context: Context, reminderId: String) {
        val appContext = context.applicationContext
        storeWithout(appContext, reminderId, null)
        alarmPendingIntent(appContext, reminderId, Intent(appContext, ReminderAlarmActivity::class.java), PendingIntent.FLAG_NO_CREATE)
            ?.let { pending -> appContext.getSystemService(AlarmManager::class.java)?.cancel(pending) }
    }

    // The request code tells reminders apart; extras do not take part in PendingIntent matching.
    private fun alarmPendingIntent(context: Context, reminderId: String, intent: Intent, flags: Int): PendingIntent? =
        PendingIntent.getActivity(context, reminderId.hashCode(), intent, flags or PendingIntent.FLAG_IMMUTABLE)

    private fun storeWithout(context: Context, reminderId: String, added: JSONObject?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val items = runCatching { JSONArray(prefs.getString(PREFS_ITEMS, "[]")) }.getOrDefault(JSONArray())
        val kept = JSONArray()
        for (index in 0 until items.length()) {
            items.optJSONObject(index)?.takeIf { it.optString("reminderId") != reminderId }?.let(kept::put)
        }
        added?.let(kept::put)
        prefs.edit().putString(PREFS_ITEMS, kept.toString()).apply()
    }
}
