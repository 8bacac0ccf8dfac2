package pl.elnelor.mobile.tracking

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

sealed interface GeoportalLocationResult {
    data class Success(val fix: GeoportalLocationFix) : GeoportalLocationResult
    data class Failure(val message: String) : GeoportalLocationResult
}

/**
 * One fresh fix of the worker's position, GPS first and then network as in WorkTrackingService,
 * shown in Geoportal 2.
 */
object GeoportalLocationOpener {
    private const val FIX_TIMEOUT_MS = 30_000L
    private const val GEOPORTAL_URL = "https://mapy.geoportal.gov.pl/imap/Imgp_2.html"

    suspend fun currentAccurateLocation(context: Context): GeoportalLocationResult {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return GeoportalLocationResult.Failure("Brak uprawnien lokalizacji.")
        val manager = context.getSystemService(LocationManager::class.java)
            ?: return GeoportalLocationResult.Failure("Brak uslugi lokalizacji w telefonie.")
        val providers = buildList {
            if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
        }
        if (providers.isEmpty()) return GeoportalLocationResult.Failure("Lokalizacja jest wylaczona. Wlacz GPS w ustawieniach.")
        for (provider in providers) {
            val location = withTimeoutOrNull(FIX_TIMEOUT_MS) { requestFreshLocation(manager, provider) } ?: continue
            return GeoportalLocationResult.Success(
                GeoportalLocationFix(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    accuracyMeters = location.accuracy,
                    provider = location.provider ?: provider,
                    ageMillis = ((SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L).coerceAtLeast(0L),
                ),
            )
        }
        return GeoportalLocationResult.Failure("Nie udalo sie pobrac aktualnego GPS z providerow ${providers.joinToString(",")}.")
    }

    /**
     * False when no app or browser can open the link.
     */
    fun openGeoportal(context: Context, fix: GeoportalLocationFix): Boolean {
        val uri = Uri.parse(GEOPORTAL_URL).buildUpon()
            .appendQueryParameter("crs", "EPSG:4326")
            .appendQueryParameter("center", "${fix.longitude},${fix.latitude}")
            .build()
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private suspend fun requestFreshLocation(manager: LocationManager, provider: String): Location? =
        suspendCancellableCoroutine { continuation ->
            val listener = LocationOnceListener(continuation, manager)
            val requested = runCatching {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }.isSuccess
            if (!requested && continuation.isActive) continuation.resume(null)
            continuation.invokeOnCancellation { runCatching { manager.removeUpdates(listener) } }
        }
}
