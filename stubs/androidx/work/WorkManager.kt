// Stands in for androidx.work (WorkManager, PeriodicWorkRequestBuilder, Constraints, NetworkType, BackoffPolicy,
// ExistingPeriodicWorkPolicy, WorkerParameters, CoroutineWorker): unique periodic work that really runs the worker
// class it names, timed on Android's main looper, checked against the network through ConnectivityManager.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

enum class NetworkType { CONNECTED }

enum class BackoffPolicy { EXPONENTIAL }

enum class ExistingPeriodicWorkPolicy { KEEP }

class Constraints private constructor(internal val requiredNetworkType: NetworkType?) {
    class Builder {
        private var requiredNetworkType: NetworkType? = null

        fun setRequiredNetworkType(networkType: NetworkType) = apply { requiredNetworkType = networkType }
        fun build() = Constraints(requiredNetworkType)
    }
}

class WorkerParameters internal constructor()

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) {
    val applicationContext: Context = appContext.applicationContext

    abstract suspend fun doWork(): Result

    class Result private constructor(internal val retry: Boolean) {
        companion object {
            fun success() = Result(false)
            fun retry() = Result(true)
        }
    }
}

class PeriodicWorkRequest internal constructor(
    internal val workerClass: Class<out CoroutineWorker>,
    internal val intervalMillis: Long,
    internal val constraints: Constraints?,
    internal val backoffMillis: Long,
    internal val tags: Set<String>,
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) {
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)
        private var constraints: Constraints? = null
        // WorkManager's default: 30 s, doubled on each retry.
        private var backoffMillis = 30_000L
        private val tags = mutableSetOf<String>()

        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit) =
            apply { backoffMillis = timeUnit.toMillis(backoffDelay) }
        fun addTag(tag: String) = apply { tags += tag }
        fun build() = PeriodicWorkRequest(workerClass, intervalMillis, constraints, backoffMillis, tags.toSet())
    }
}

inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalTimeUnit)

class WorkManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The pending run of each unique work; a run that finds itself replaced or removed stops.
    private val scheduled = mutableMapOf<String, Runnable>()

    fun enqueueUniquePeriodicWork(uniqueWorkName: String, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        synchronized(scheduled) {
            // KEEP: work already enqueued under this name stays as it is.
            if (uniqueWorkName in scheduled) return
            schedule(uniqueWorkName, request, 0L, 0)
        }
    }

    fun cancelUniqueWork(uniqueWorkName: String) {
        synchronized(scheduled) { scheduled.remove(uniqueWorkName) }?.let(handler::removeCallbacks)
    }

    private fun schedule(name: String, request: PeriodicWorkRequest, delayMillis: Long, attempt: Int) {
        lateinit var run: Runnable
        run = Runnable {
            if (!constraintsMet(request.constraints)) {
                reschedule(name, run, request, request.intervalMillis, 0)
                return@Runnable
            }
            scope.launch {
                val worker = request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters())
                // A thrown exception counts as a failure: periodic work then waits for its next period.
                val result = runCatching { worker.doWork() }.getOrNull()
                if (result?.retry == true) {
                    reschedule(name, run, request, request.backoffMillis shl attempt.coerceAtMost(20), attempt + 1)
                } else {
                    reschedule(name, run, request, request.intervalMillis, 0)
                }
            }
        }
        scheduled[name] = run
        handler.postDelayed(run, delayMillis)
    }

    private fun reschedule(name: String, current: Runnable, request: PeriodicWorkRequest, delayMillis: Long, attempt: Int) {
        synchronized(scheduled) {
            if (scheduled[name] === current) schedule(name, request, delayMillis, attempt)
        }
    }

    @Suppress("DEPRECATION")
    private fun constraintsMet(constraints: Constraints?): Boolean =
        constraints?.requiredNetworkType != NetworkType.CONNECTED ||
            context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    companion object {
        private var instance: WorkManager? = null

        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val appContext = context.applicationContext
            instance?.takeIf { it.context === appContext } ?: WorkManager(appContext).also { instance = it }
        }
    }
}
