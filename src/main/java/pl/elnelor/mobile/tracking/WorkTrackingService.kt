package pl.elnelor.mobile.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import pl.elnelor.mobile.R

/**
 * Foreground service that takes one location checkpoint per loop pass while the store reports
 * tracking enabled, and pushes queued points through the sync client.
 */
class WorkTrackingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var store: WorkTrackingStore
    private lateinit var syncClient: WorkTrackingSyncClient

    private var trackingJob: Job? = null
    private var lastSyncAttemptMillis = 0L

    override fun onCreate() {
        super.onCreate()
        store = WorkTrackingStore(this)
        syncClient = WorkTrackingSyncClient(this)
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            store.appendDiagnostic("Odebrano STOP uslugi GPS")
            store.finishSession()
            stopSelf()
            return START_NOT_STICKY
        }

        store.ensureSessionStarted()
        store.appendDiagnostic("Uruchomiono usluge GPS w tle")
        startForeground(NOTIFICATION_ID, buildNotification("Rejestrowanie czasu pracy aktywne"))
        startTrackingLoop()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        trackingJob?.cancel()
        super.onDestroy()
    }

    private fun startTrackingLoop() {
        // A sticky restart or repeated start() re-enters onStartCommand; this keeps a single loop
        // running.
        if (trackingJob?.isActive == true) return

        store.appendDiagnostic("Start petli GPS, interwal=${CHECKPOINT_INTERVAL_MS / 1000}s")
        trackingJob = scope.launch {
            // A forced first sync sends points queued earlier, even below the threshold and
            // interval.
            syncPendingIfNeeded(force = true)
            while (isActive && store.isTrackingEnabled()) {
                collectPoint()
                syncPendingIfNeeded()
                delay(CHECKPOINT_INTERVAL_MS)
            }
        }
    }

    private suspend fun collectPoint() {
        if (!hasLocationPermission()) {
            store.appendDiagnostic("Nie zapisano GPS: brak uprawnien lokalizacji")
            return
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = chooseProviders(manager)
        if (providers.isEmpty()) {
            store.appendDiagnostic("Nie zapisano GPS: brak aktywnego providera lokalizacji")
            return
        }

        // Providers are tried in order (GPS, then network). The first fix passing shouldSave is
        // stored. Otherwise only the most accurate rejected fix is logged, with missing accuracy
        // ranked as Float.MAX_VALUE.
        var bestRejectedLocation: Location? = null
        for (provider in providers) {
            // Each provider gets up to 45 s. On timeout the request is cancelled, and
            // invokeOnCancellation removes the listener. With GPS and network both timing out, one
            // pass takes about 90 s plus the 60 s delay.
            val location = withTimeoutOrNull(LOCATION_FIX_TIMEOUT_MS) {
                requestFreshLocation(manager, provider)
            }
            if (location == null) {
                store.appendDiagnostic("Nie zapisano GPS: provider $provider nie dal swiezej lokalizacji")
                continue
            }
            if (shouldSave(location)) {
                savePoint(location, provider)
                return
            }
            if (bestRejectedLocation == null || location.accuracyOrMax() < bestRejectedLocation.accuracyOrMax()) {
                bestRejectedLocation = location
            }
        }

        bestRejectedLocation?.let { location ->
            store.appendDiagnostic(
                "Nie zapisano GPS: odrzucono dokladnosc=${location.accuracyOrMax()}m wiek=${location.ageMillis()}ms",
            )
        } ?: store.appendDiagnostic(
            "Nie zapisano GPS: brak swiezego odczytu z providerow ${providers.joinToString(",")}",
        )
    }

    private suspend fun syncPendingIfNeeded(force: Boolean = false) {
        val pendingCount = store.pendingCount()
        if (pendingCount == 0) return

        val now = System.currentTimeMillis()
        // lastSyncAttemptMillis starts at 0, so the first unforced check is always due. Example: 3
        // pending and 4 min since the last attempt skips; 5 pending syncs at once.
        val dueByTime = now - lastSyncAttemptMillis >= SYNC_INTERVAL_MS
        val dueByQueue = pendingCount >= SYNC_PENDING_THRESHOLD
        if (!force && !dueByTime && !dueByQueue) return

        // Stamped before the call, so a failed sync also waits the full interval unless the queue
        // reaches the threshold.
        lastSyncAttemptMillis = now
        val result = syncClient.syncPending()
        store.appendDiagnostic(
            "Automatyczny sync GPS z uslugi: success=${result.success}, wynik=${result.message}",
        )
    }

    /**
     * The point carries the save time, not the fix time, and the fix may be up to 2 min old.
     */
    private fun savePoint(location: Location, requestedProvider: String) {
        store.appendPoint(
            TrackingPoint(
                timestampMillis = System.currentTimeMillis(),
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = location.accuracy,
                provider = location.provider ?: requestedProvider,
                batteryPercent = batteryPercent(),
            ),
        )
    }

    private suspend fun requestFreshLocation(
        manager: LocationManager,
        provider: String,
    ): Location? = suspendCancellableCoroutine { continuation ->
        val listener = LocationOnceListener(continuation, manager)
        // A throw here (revoked permission, unknown provider) resumes with null, so the caller
        // moves on to the next provider.
        val requested = runCatching {
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }.isSuccess
        if (!requested && continuation.isActive) {
            continuation.resume(null)
        }
        continuation.invokeOnCancellation {
            runCatching { manager.removeUpdates(listener) }
        }
    }

    private fun chooseProviders(manager: LocationManager): List<String> {
        val providers = mutableListOf<String>()
        val hasFine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // GPS needs fine permission; with coarse only, just the network provider is used.
        if (hasFine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER)
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER)
        }
        return providers.distinct()
    }

    private fun shouldSave(location: Location): Boolean =
        location.accuracyOrMax() <= MAX_ACCEPTED_ACCURACY_METERS &&
            location.ageMillis() <= MAX_LOCATION_AGE_MS

    private fun Location.accuracyOrMax(): Float =
        if (hasAccuracy()) accuracy else Float.MAX_VALUE

    private fun Location.ageMillis(): Long {
        // Age uses the monotonic elapsed-realtime clock, so wall-clock changes do not affect it. A
        // negative difference is clamped to 0.
        val ageNanos = SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos
        return (ageNanos / 1_000_000L).coerceAtLeast(0L)
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        return fine == PackageManager.PERMISSION_GRANTED ||
            coarse == PackageManager.PERMISSION_GRANTED
    }

    private fun batteryPercent(): Int? {
        val manager = getSystemService(BATTERY_SERVICE) as BatteryManager
        val value = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Negative values mean the capacity is unavailable and are stored as null.
        return value.takeIf { it >= 0 }
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Czas pracy i lokalizacja",
            NotificationManager.IMPORTANCE_LOW,
        )
        // Re-creating an existing channel with the same ID does not duplicate it.
        manager?.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_stable)
            .setContentTitle("Elnelor Pracownik")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        private const val CHANNEL_ID = "work_tracking"
        private const val NOTIFICATION_ID = 2401
        const val ACTION_STOP = "pl.elnelor.mobile.tracking.STOP"
        private const val CHECKPOINT_INTERVAL_MS = 60L * 1000L
        private const val SYNC_INTERVAL_MS = 5L * 60L * 1000L
        private const val SYNC_PENDING_THRESHOLD = 5
        private const val LOCATION_FIX_TIMEOUT_MS = 45L * 1000L
        private const val MAX_ACCEPTED_ACCURACY_METERS = 150f
        private const val MAX_LOCATION_AGE_MS = 2L * 60L * 1000L

        fun start(context: Context) {
            val intent = Intent(context, WorkTrackingService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        // STOP is sent through startForegroundService as well, so it arrives in onStartCommand
        // with ACTION_STOP, which finishes the session before stopSelf.
        fun stop(context: Context) {
            val intent = Intent(context, WorkTrackingService::class.java).apply {
                action = ACTION_STOP
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
