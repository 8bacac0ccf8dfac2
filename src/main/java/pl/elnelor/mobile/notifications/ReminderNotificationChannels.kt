/*
 * Registers the app's five notification channels, each with its own importance, sound and
 * vibration. Callers such as ReminderDiagnostics.snapshot call ensure before reading channel
 * state, and ensure is safe to call repeatedly. Android keeps the sound and vibration of a channel
 * ID that already exists, so changing those settings here takes effect only under a new channel
 * ID.
 */
package pl.elnelor.mobile.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

object ReminderNotificationChannels {
    const val CHANNEL_REMINDERS = "elnelor_reminders_v2"
    const val CHANNEL_URGENT_REMINDERS = "elnelor_urgent_reminders_v2"
    const val CHANNEL_NEW_ORDERS = "elnelor_new_orders_v2"
    const val CHANNEL_ASSIGNED_ORDERS = "elnelor_assigned_orders_v2"
    const val CHANNEL_UPDATES = "elnelor_updates_v1"

    fun ensure(context: Context) {
        // Without a NotificationManager no channel is created. Later lookups then report the
        // channels as missing.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Ordinary channels use notification usage. The urgent-reminder and assigned-order
        // channels use alarm usage, so they follow the alarm volume stream.
        val notificationAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val alarmAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_REMINDERS, "Przypomnienia", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Przypomnienia ustawione w aplikacji Elnelor TEST."
                    enableVibration(true)
                    // A vibration pattern alternates off and on durations in milliseconds: 0 ms
                    // delay, 400 ms buzz, 200 ms pause, then 400 ms buzz.
                    vibrationPattern = longArrayOf(0L, 400L, 200L, 400L)
                    setSound(notificationSound, notificationAttributes)
                },
                NotificationChannel(CHANNEL_URGENT_REMINDERS, "Pilne przypomnienia", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Glosniejsze przypomnienia dla waznych spraw."
                    enableVibration(true)
                    // Three 700 ms pulses separated by 250 ms pauses give urgent reminders the
                    // longest pattern, about 2.6 s in total.
                    vibrationPattern = longArrayOf(0L, 700L, 250L, 700L, 250L, 700L)
                    setSound(alarmSound, alarmAttributes)
                },
                NotificationChannel(CHANNEL_NEW_ORDERS, "Nowe zlecenia", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Powiadomienia o nowych zleceniach."
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0L, 500L, 250L, 500L)
                    setSound(notificationSound, notificationAttributes)
                },
                NotificationChannel(CHANNEL_ASSIGNED_ORDERS, "Zlecenia przypisane", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Powiadomienia o zleceniach przypisanych do uzytkownika."
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0L, 700L, 250L, 700L)
                    // Assigned orders share the alarm sound and alarm attributes with urgent
                    // reminders, unlike new orders.
                    setSound(alarmSound, alarmAttributes)
                },
                NotificationChannel(CHANNEL_UPDATES, "Aktualizacje", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Informacje o ręcznie uruchamianych aktualizacjach aplikacji."
                    enableVibration(false)
                    setSound(notificationSound, notificationAttributes)
                }
            )
        )
    }
}
