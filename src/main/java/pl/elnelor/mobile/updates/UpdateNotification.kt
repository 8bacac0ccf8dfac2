/*
 * Posts an update notification for a fresh manifest and records its version code in the store.
 * postIfNew asks UpdateManifestPolicy.shouldNotify with the last notified version, checks the
 * notification permission and posts under one fixed ID. Only after that does it mark the version;
 * tapping opens MainActivity with EXTRA_OPEN_UPDATE, and clear cancels that same ID.
 */
package pl.elnelor.mobile.updates

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.R
import pl.elnelor.mobile.notifications.ReminderNotificationChannels

object UpdateNotification {
    const val EXTRA_OPEN_UPDATE = "pl.elnelor.mobile.extra.OPEN_UPDATE"
    private const val NOTIFICATION_ID = 1198

    fun postIfNew(
        context: Context,
        manifest: UpdateManifest,
        store: UpdateManifestStore,
    ) {
        if (!UpdateManifestPolicy.shouldNotify(manifest, store.lastNotifiedVersionCode())) return
        // On Android 13 and later, posting needs the runtime permission; returning here leaves the
        // version unmarked, so a later run can post once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        ReminderNotificationChannels.ensure(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_OPEN_UPDATE, true)
            // An existing MainActivity at the top receives the intent through onNewIntent instead
            // of a second instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using the version code as request code keeps a separate PendingIntent per version, and
        // FLAG_IMMUTABLE is required from Android 12.
        val pending = PendingIntent.getActivity(
            context,
            manifest.versionCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Mandatory updates get their own title; the body text is the same for both.
        val title = if (manifest.state == UpdateManifestState.MANDATORY_UPDATE) {
            "Wymagana aktualizacja aplikacji"
        } else {
            "Dostępna aktualizacja aplikacji"
        }
        val notification = NotificationCompat.Builder(context, "elnelor_updates_v1")
            .setSmallIcon(R.mipmap.ic_launcher_stable)
            .setContentTitle(title)
            .setContentText("Dostępna jest wersja ${manifest.versionName}.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Dostępna jest wersja ${manifest.versionName}. Pobranie i instalację uruchamiasz ręcznie."))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // A missing NotificationManager returns before markNotified, so the version is tried again
        // next run; the fixed ID makes each post replace the earlier one.
        context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification) ?: return
        store.markNotified(manifest.versionCode)
    }

    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
