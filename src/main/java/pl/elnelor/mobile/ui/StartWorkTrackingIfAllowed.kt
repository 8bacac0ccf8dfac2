package pl.elnelor.mobile.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.elnelor.mobile.tracking.WorkTrackingService
import pl.elnelor.mobile.tracking.WorkTrackingSyncClient

/**
 * Starts the work-tracking service and sends the queued events when location is allowed; otherwise
 * asks for it through the launcher, whose answer starts tracking on a grant.
 */
internal fun startWorkTrackingIfAllowed(
    context: Context,
    workTrackingPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    appContext: Context,
    appScope: CoroutineScope,
    workTrackingSyncClient: WorkTrackingSyncClient,
) {
    val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (permissions.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        workTrackingPermissionLauncher.launch(permissions)
        return
    }
    WorkTrackingService.start(appContext)
    appScope.launch { workTrackingSyncClient.syncPending() }
}
