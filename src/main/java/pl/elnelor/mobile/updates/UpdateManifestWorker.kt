/*
 * Runs as a WorkManager coroutine job that fetches the update manifest, but only when a session
 * token exists and no rate-limit window is active. It passes the stored etag and last accepted
 * version to the repository, then saves and announces a fresh manifest. Failures map onto success,
 * retry or cancelling the schedule.
 */
package pl.elnelor.mobile.updates

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import pl.elnelor.mobile.BuildConfig

class UpdateManifestWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        val sessionToken = context.getSharedPreferences("elnelor_session", Context.MODE_PRIVATE)
            .getString("user_session_token", "")
            .orEmpty()
            .trim()
        // Without a session no check is made, and success is returned so WorkManager does not
        // retry.
        if (sessionToken.isBlank()) return Result.success()

        val store = UpdateManifestStore(context)
        // Inside a not-before window set after a 429, runs end quietly, including the retries that
        // the 429 branch requested.
        if (store.isRateLimitedNow()) {
            return Result.success()
        }

        return when (
            val result = UpdateManifestRepository(BuildConfig.BASE_URL).fetch(
                sessionToken = sessionToken,
                currentVersionCode = BuildConfig.VERSION_CODE,
                etag = store.etag(),
                lastAcceptedVersionCode = store.lastAcceptedVersionCode(),
            )
        ) {
            is UpdateManifestFetchResult.Fresh -> {
                // Saved before notifying, so the new etag and acceptance time persist even if
                // posting returns early.
                store.save(result.manifest)
                UpdateNotification.postIfNew(context, result.manifest, store)
                Result.success()
            }
            is UpdateManifestFetchResult.NotModified -> Result.success()
            is UpdateManifestFetchResult.Failure -> when (result.httpStatus) {
                // An auth rejection stops further scheduled checks instead of retrying.
                401, 403 -> {
                    UpdateCheckScheduler.cancel(context)
                    Result.success()
                }
                // These statuses end the run without a retry.
                404, 409, 422 -> Result.success()
                429 -> {
                    store.markRateLimited(result.retryAfterSeconds)
                    Result.retry()
                }
                else -> Result.retry()
            }
        }
    }
}
