/*
 * Shows a full-screen alarm over the lock screen for a reminder whose details arrive as intent
 * extras. It sounds the alarm ringtone and a looping vibration until the user snoozes or confirms.
 * Snoozing schedules a new reminder five minutes ahead through ReminderScheduler, and confirming
 * removes the stored reminder; both stop the signal and finish. The ringtone and vibrator fields
 * hold the active signal, so stopSignal can end it from either button or from onDestroy.
 */
package pl.elnelor.mobile.notifications

import android.app.Activity
import android.graphics.Color
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ReminderAlarmActivity : Activity() {

    /**
     * Set by startSignal and cleared by stopSignal; null means nothing is playing.
     */
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()

        // Missing extras become empty strings, a blank title becomes the default title, and urgent
        // defaults to true.
        val reminderId = intent.getStringExtra("reminderId").orEmpty()
        val orderId = intent.getStringExtra("orderId").orEmpty()
        val address = intent.getStringExtra("address").orEmpty()
        val title = intent.getStringExtra("title")
            .orEmpty()
            .ifBlank { "Alarm Elnelor" }
        val description = intent.getStringExtra("description").orEmpty()
        val urgent = intent.getBooleanExtra("urgent", true)

        startSignal()
        // Snooze keeps the reminder id and adds a -snooze suffix, so snoozing "r1" twice gives
        // "r1-snooze" and then "r1-snooze-snooze"; a blank id gets a timestamp-based one instead.
        // The new trigger time is now plus 300000 ms.
        setContentView(
            buildContentView(
                title = title,
                address = address,
                description = description,
                onSnooze = {
                    ReminderScheduler.schedule(
                        context = this,
                        reminder = ScheduledReminder(
                            reminderId = if (reminderId.isBlank()) {
                                "snooze-${System.currentTimeMillis()}"
                            } else {
                                "$reminderId-snooze"
                            },
                            orderId = orderId,
                            address = address,
                            triggerAtMillis = System.currentTimeMillis() + 5 * 60 * 1000,
                            title = title,
                            description = description,
                            urgent = urgent
                        )
                    )
                    stopSignal()
                    finish()
                },
                onConfirm = {
                    if (reminderId.isNotBlank()) {
                        // Only a reminder with an id can be removed; with a blank id, confirming
                        // just stops the signal and closes.
                        ReminderScheduler.removeStoredReminder(this, reminderId)
                    }
                    stopSignal()
                    finish()
                }
            )
        )
    }

    override fun onDestroy() {
        // Silences the alarm if the activity closes without a button press; after a button press
        // this second stop does nothing, because the fields are already null.
        stopSignal()
        super.onDestroy()
    }

    private fun showOverLockScreen() {
        // These calls and the older window flags together show the alarm over the lock screen and
        // wake the display, and the keep-screen-on flag keeps it lit.
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }

    private fun startSignal() {
        // Falls back to the default notification sound when no default alarm sound is set.
        val alarmUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ringtone = RingtoneManager.getRingtone(this, alarmUri)?.apply {
            // Alarm usage sends the sound to the alarm stream, so it follows alarm volume rather
            // than ringer volume.
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            play()
        }

        vibrator = resolveVibrator()
        // Repeat index 0 loops the whole pattern until cancel: three 700 ms buzzes with 250 ms
        // gaps, then 800 ms of silence, 3400 ms per cycle.
        vibrator?.vibrate(
            VibrationEffect.createWaveform(
                longArrayOf(0, 700, 250, 700, 250, 700, 800),
                0
            )
        )
    }

    private fun stopSignal() {
        // Each stop is wrapped separately, so a failure in one does not skip the other or the
        // nulling below.
        runCatching { ringtone?.stop() }
        runCatching { vibrator?.cancel() }
        ringtone = null
        vibrator = null
    }

    private fun resolveVibrator(): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as? Vibrator
        }
    }

    private fun buildContentView(
        title: String,
        address: String,
        description: String,
        onSnooze: () -> Unit,
        onConfirm: () -> Unit
    ): ScrollView {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(36, 56, 36, 56)
            setBackgroundColor(Color.rgb(12, 28, 24))
        }

        root.addView(
            TextView(this).apply {
                text = "ALARM"
                textSize = 18f
                setTextColor(Color.rgb(255, 207, 64))
                gravity = Gravity.CENTER
            }
        )
        root.addView(
            TextView(this).apply {
                text = title
                textSize = 26f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, 18, 0, 10)
            }
        )
        root.addView(
            TextView(this).apply {
                // A non-blank address and description are separated by a blank line; if both are
                // blank, a generic reminder message is shown.
                text = listOf(address, description)
                    .filter { it.isNotBlank() }
                    .joinToString("\n\n")
                    .ifBlank { "Masz zaplanowane przypomnienie." }
                textSize = 18f
                setTextColor(Color.rgb(230, 244, 238))
                gravity = Gravity.CENTER
                setPadding(0, 8, 0, 30)
            }
        )
        root.addView(
            Button(this).apply {
                text = "Odloz 5 min"
                textSize = 18f
                setOnClickListener { onSnooze() }
            }
        )
        root.addView(
            Button(this).apply {
                text = "Potwierdzam"
                textSize = 18f
                setOnClickListener { onConfirm() }
            }
        )

        // The scroll view keeps both buttons reachable when the description is long.
        return ScrollView(this).apply { addView(root) }
    }
}
