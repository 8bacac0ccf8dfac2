/*
 * Keeps a periodic update-manifest check registered with WorkManager only while a session token is
 * stored, and tears it down otherwise. Scheduling reads the token from private preferences, and a
 * blank token routes to cancel, which removes the work, clears pending manifest state and
 * dismisses the notification. Both paths name the work with the same per-installation string,
 * built from a hashed random id that is kept on first use. That name stays stable across calls and
 * process restarts.
 */
package pl.elnelor.mobile.updates

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

object UpdateCheckScheduler {
    private const val UNIQUE_WORK_PREFIX = "elnelor-update-manifest-v1"
    private const val SESSION_PREFS = "elnelor_session"
    private const val SESSION_TOKEN = "user_session_token"
    private const val INSTALLATION_PREFS = "elnelor_update_installation_v1"
    private const val INSTALLATION_ID = "installation_id"

    fun scheduleForAuthenticatedSession(context: Context) {
        val appContext = context.applicationContext
        val token = appContext.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
            .getString(SESSION_TOKEN, "")
            .orEmpty()
            .trim()
        // A missing or whitespace-only token counts as signed out, so an already scheduled check
        // is cancelled rather than left running.
        if (token.isBlank()) {
            cancel(appContext)
            return
        }
        // Repeats every 15 minutes, the WorkManager minimum period, and runs only with a network
        // connection; failed runs retry with exponential backoff starting at 15 minutes.
        val request = PeriodicWorkRequestBuilder<UpdateManifestWorker>(
            UPDATE_MIN_INTERVAL_MINUTES,
            TimeUnit.MINUTES,
        ).setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        ).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .addTag(UNIQUE_WORK_PREFIX)
            .build()

        // KEEP leaves an already enqueued check with this name untouched, so repeated calls
        // neither reset its timing nor swap in the new request.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            uniqueWorkName(appContext),
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun cancel(context: Context) {
        val appContext = context.applicationContext
        WorkManager.getInstance(appContext).cancelUniqueWork(uniqueWorkName(appContext))
        UpdateManifestStore(appContext).clearPending()
        UpdateNotification.clear(appContext)
    }

    fun uniqueWorkName(context: Context): String {
        val appContext = context.applicationContext
        // For example "elnelor-update-manifest-v1:employee:" followed by 64 hex characters,
        // distinct per installation.
        return "$UNIQUE_WORK_PREFIX:$UPDATE_CHANNEL_EMPLOYEE:${installationHash(appContext)}"
    }

    // SHA-256 hex of a per-installation id, created and stored on first use.
    private fun installationHash(context: Context): String {
        val prefs = context.getSharedPreferences(INSTALLATION_PREFS, Context.MODE_PRIVATE)
        // Only the first call generates a UUID; later calls reuse the stored one, so the work name
        // stays the same until app data is cleared.
        val identifier = prefs.getString(INSTALLATION_ID, null) ?: UUID.randomUUID()
            .toString()
            .also { value -> prefs.edit().putString(INSTALLATION_ID, value).apply() }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(identifier.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
