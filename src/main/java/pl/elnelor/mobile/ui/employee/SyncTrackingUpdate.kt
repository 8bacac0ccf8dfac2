/*
 * Runs one sync of pending work-tracking records, then refreshes three Compose states from the
 * result and the store.
 */
package pl.elnelor.mobile.ui.employee

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.tracking.WorkTrackingStore
import pl.elnelor.mobile.tracking.WorkTrackingSyncClient

suspend fun updateSyncTracking(
    syncClient: WorkTrackingSyncClient,
    store: WorkTrackingStore,
    syncStatus: MutableState<String>,
    pendingCount: MutableState<Int>,
    diagnosticsText: MutableState<String>,
) {
    val result = syncClient.syncPending()
    syncStatus.value = result.message
    // These are read after syncPending returns, so they show the store as that sync left it.
    pendingCount.value = store.pendingCount()
    diagnosticsText.value = store.recentDiagnostics()
}
