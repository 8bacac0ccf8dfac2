/*
 * Gathers a diagnostic list of the device settings that affect reminders, schedules a test
 * reminder one minute ahead, and opens the matching Android settings screens. snapshot first calls
 * ReminderNotificationChannels.ensure, so the urgent channel exists before its importance is read.
 * Each item pairs a label and a display text with a Boolean verdict for checks, or null for plain
 * facts. Every open* method goes through startSettings, which adds FLAG_ACTIVITY_NEW_TASK and
 * falls back to the app details screen when the requested screen is missing.
 */
package pl.elnelor.mobile.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.elnelor.mobile.BuildConfig

object ReminderDiagnostics {
    private const val PREFS_NAME = "elnelor_scheduled_reminders"
    private const val PREFS_ITEMS = "items"

    fun snapshot(context: Context): List<ReminderDiagnosticItem> {
        val appContext = context.applicationContext
        ReminderNotificationChannels.ensure(appContext)
        val alarmManager = appContext.getSystemService(AlarmManager::class.java)
        val notificationManager = appContext.getSystemService(NotificationManager::class.java)
        val powerManager = appContext.getSystemService(PowerManager::class.java)
        // The runtime notification permission exists only from API 33 (Tiramisu), so on older
        // versions this is always true.
        val notificationsGranted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        // Below API 31 (S) this is always true. From S on, a null AlarmManager counts as blocked
        // because the check is `!= true`.
        val exactAlarmsAllowed = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager?.canScheduleExactAlarms() != true)
        // Null when PowerManager is unavailable. It then shows as the "no reading" text, with a
        // null verdict.
        val batteryIgnored = powerManager?.isIgnoringBatteryOptimizations(appContext.packageName)
        val powerSaveMode = powerManager?.isPowerSaveMode == true

        return buildList {
            add(ReminderDiagnosticItem("Pakiet", appContext.packageName, null))
            add(ReminderDiagnosticItem("Kanal aplikacji", BuildConfig.APP_CHANNEL, null))
            add(ReminderDiagnosticItem("Powiadomienia", if (notificationsGranted) "OK" else "BRAK ZGODY", notificationsGranted))
            add(ReminderDiagnosticItem("Dokladne alarmy", if (exactAlarmsAllowed) "OK" else "ZABLOKOWANE W ANDROIDZIE", exactAlarmsAllowed))
            // The verdict is inverted: power-save mode on yields false, because it can delay
            // alarms.
            add(ReminderDiagnosticItem("Oszczedzanie energii", if (powerSaveMode) "WLACZONE" else "wylaczone", !powerSaveMode))
            add(ReminderDiagnosticItem("Ignorowanie optymalizacji baterii", when (batteryIgnored) {
                true -> "tak"
                false -> "nie"
                null -> "brak odczytu"
            }, batteryIgnored))
            val urgentStatus = resolveChannelStatus(notificationManager, ReminderNotificationChannels.CHANNEL_URGENT_REMINDERS)
            // The enabled flag comes from a second channel lookup. It is false when the channel or
            // manager is missing, matching the "brak kanalu" text.
            add(ReminderDiagnosticItem("Kanal pilnych przypomnien", urgentStatus, resolveChannelEnabled(notificationManager, ReminderNotificationChannels.CHANNEL_URGENT_REMINDERS)))
            add(ReminderDiagnosticItem("Zapamietane przypomnienia", storedReminderCount(appContext).toString(), null))
        }
    }

    fun scheduleTestReminder(context: Context): Long {
        // The due time is one minute from now. For example, now = 1,000,000 ms gives 1,060,000 ms.
        val dueAtUtcMs = System.currentTimeMillis() + 60_000L
        // The id suffix reads the clock again, so it can be a few milliseconds past the base of
        // dueAtUtcMs.
        ReminderScheduler.schedule(
            context.applicationContext,
            ScheduledReminder(
                "diagnostic-${System.currentTimeMillis()}",
                "diagnostic-reminder",
                "Test alarmu aplikacji",
                dueAtUtcMs,
                "Test alarmu Elnelor",
                "To jest testowy alarm za 60 sekund. Jesli dzwoni, mechanizm dziala.",
                true
            )
        )
        // Returned so the caller can display when the test should fire, for example through
        // formatTime.
        return dueAtUtcMs
    }

    /**
     * A new formatter is built on each call. SimpleDateFormat uses the device's default time zone,
     * so the same millis can display differently across zones.
     */
    fun formatTime(millis: Long): String = SimpleDateFormat("HH:mm:ss", Locale("pl", "PL")).format(Date(millis))

    fun openNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        startSettings(context, intent)
    }

    fun openExactAlarmSettings(context: Context) {
        // The exact-alarm request screen exists only from API 31. Older versions open the app
        // details screen instead.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
        } else {
            appDetailsIntent(context)
        }
        startSettings(context, intent)
    }

    fun openBatterySettings(context: Context) {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        startSettings(context, intent)
    }

    fun openAppDetails(context: Context) = startSettings(context, appDetailsIntent(context))

    private fun resolveChannelStatus(manager: NotificationManager?, channelId: String): String {
        // A null manager and an unregistered channel both return the same "brak kanalu" text.
        val channel = manager?.getNotificationChannel(channelId) ?: return "brak kanalu"
        return when (channel.importance) {
            NotificationManager.IMPORTANCE_NONE -> "wylaczony"
            NotificationManager.IMPORTANCE_MIN -> "bardzo niski"
            NotificationManager.IMPORTANCE_LOW -> "niski"
            NotificationManager.IMPORTANCE_DEFAULT -> "domyslny"
            NotificationManager.IMPORTANCE_HIGH -> "wysoki"
            else -> "importance=${channel.importance}"
        }
    }

    private fun resolveChannelEnabled(manager: NotificationManager?, channelId: String): Boolean =
        (manager?.getNotificationChannel(channelId)?.importance ?: NotificationManager.IMPORTANCE_NONE) != NotificationManager.IMPORTANCE_NONE

    // Counts stored reminders by the occurrences of the reminderId key in the serialized list.
    private fun storedReminderCount(context: Context): Int {
        // A missing key defaults to an empty JSON array, which contains no matches and gives a
        // count of 0.
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_ITEMS, "[]").orEmpty()
        // This is a plain text match. Any other occurrence of the quoted key inside the stored
        // string would also be counted.
        return Regex("\"reminderId\"").findAll(raw).count()
    }

    private fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    private fun startSettings(context: Context, intent: Intent) {
        try {
            // NEW_TASK is required because callers may pass a non-Activity context, such as the
            // application context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Throwable) {
            // Only a missing settings screen falls back to the app details; other failures are ignored.
            if (e is ActivityNotFoundException) {
                // runCatching also swallows a failure of the fallback, so a device without either
                // screen simply does nothing.
                runCatching { context.startActivity(appDetailsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
    }
}
