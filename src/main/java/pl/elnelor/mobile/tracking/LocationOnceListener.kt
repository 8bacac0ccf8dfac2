package pl.elnelor.mobile.tracking

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Delivers the first received location to the continuation and stops further updates.
internal class LocationOnceListener(
    private val continuation: CancellableContinuation<Location?>,
    private val manager: LocationManager,
) : LocationListener {
    /**
     * Only the first fix is delivered. The isActive check covers a timeout that already cancelled
     * the continuation, or a later queued callback.
     */
    override fun onLocationChanged(location: Location) {
        runCatching { manager.removeUpdates(this) }
        if (continuation.isActive) {
            continuation.resume(location)
        }
    }

}
