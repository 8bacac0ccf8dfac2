/*
 * Raises order alerts: a suspend routine pulses a tone and a vibration, and two entry points build
 * a title, body and tag key before one private builder posts a high-priority notification. The
 * builder checks the notification permission and ensures the channels exist first. The tag key's
 * hash becomes the notification id, so posts with equal keys replace each other while posts with
 * different keys stack.
 */
package pl.elnelor.mobile.notifications

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlin.math.abs
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.R

object AppAlertNotifier {

    /**
     * Suspends about one second per pulse, so the default 30 pulses last roughly 30 seconds; a
     * zero or negative count is raised to one pulse.
     */
    suspend fun playUrgentOrderAlertSignal(
        context: Context,
        pulses: Int = 30
    ) {
        val appContext = context.applicationContext
        val vibrator = resolveVibrator(appContext)
        // Creating the generator can throw; if it fails, the signal goes on with vibration only.
        val toneGenerator = runCatching {
            ToneGenerator(AudioManager.STREAM_ALARM, 100)
        }.getOrNull()

        // If the coroutine is cancelled, delay throws, and the finally block still releases the
        // tone generator.
        try {
            repeat(pulses.coerceAtLeast(1)) {
                toneGenerator?.startTone(93, 450)
                if (vibrator != null) {
                    vibrateOneShot(vibrator)
                }
                delay(1000)
            }
        } finally {
            toneGenerator?.release()
        }
    }

    /**
     * A blank tag key falls back to the title, so updates with the same title replace one
     * notification.
     */
    fun showOrderQueueUpdate(
        context: Context,
        count: Int,
        title: String,
        body: String,
        tagKey: String
    ) {
        showOrderNotification(
            context = context,
            count = count,
            title = title,
            body = body,
            tagKey = tagKey.ifBlank { title }
        )
    }

    fun showNewOpenOrder(
        context: Context,
        count: Int,
        orderId: String,
        address: String,
        description: String
    ) {
        val title = if (count == 1) {
            "Nowe zlecenie"
        } else {
            "Nowe zlecenia: $count"
        }
        // Joins address and description with a newline and skips blank parts; for example, address
        // "A" with a blank description gives "A", and two blanks give the fallback text chosen by
        // count.
        val body = buildString {
            if (address.isNotBlank()) append(address)
            if (description.isNotBlank()) {
                if (isNotEmpty()) append("\n")
                append(description)
            }
        }.ifBlank {
            if (count == 1) {
                "W aplikacji pojawilo sie nowe zlecenie otwarte."
            } else {
                "W aplikacji pojawily sie nowe zlecenia otwarte."
            }
        }

        // Without an order id the body becomes the key, so two orders with identical text replace
        // each other.
        val key = orderId.ifBlank { body }
        showOrderNotification(
            context = context,
            count = count,
            title = title,
            body = body,
            tagKey = "open-order-${key}"
        )
    }

    private fun showOrderNotification(
        context: Context,
        count: Int,
        title: String,
        body: String,
        tagKey: String
    ) {
        // Returns silently when the permission is missing; the channel is ensured before posting
        // because newer Android does not show a notification on a missing channel.
        if (!canPostNotifications(context)) return
        ReminderNotificationChannels.ensure(context)

        // Every notification uses this same request code, so with FLAG_UPDATE_CURRENT they all
        // share one PendingIntent that opens MainActivity.
        val notificationId = abs("elnelor-open-orders".hashCode())
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "elnelor_new_orders_v2")
            .setSmallIcon(R.mipmap.ic_launcher_test)
            .setContentTitle(title)
            .setContentText(body.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        NotificationManagerCompat.from(context)
            .notify(abs(tagKey.hashCode()), notification)
    }

    private fun canPostNotifications(context: Context): Boolean {
        // Below Android 13 this permission is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun resolveVibrator(context: Context): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context
                .getSystemService(VibratorManager::class.java)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
    }

    private fun vibrateOneShot(vibrator: Vibrator) {
        val effect = VibrationEffect.createOneShot(650, VibrationEffect.DEFAULT_AMPLITUDE)
        vibrator.vibrate(effect)
    }
}
