/*
 * Restarts loading of the order correspondence timeline. The state is reset to a fresh loading
 * state, then refreshOrderCorrespondence is started on the app scope for the current target.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository

internal fun approveCorrespondenceReload(
    correspondenceTimelineState: MutableState<OrderCorrespondenceTimelineUiState>,
    appScope: CoroutineScope,
    correspondenceTarget: MutableState<OrderCorrespondenceTarget?>,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
) {
    // Replacing the whole state drops earlier timeline data and errors before the refresh, which
    // gets the same state holder.
    correspondenceTimelineState.value = OrderCorrespondenceTimelineUiState(loading = true)
    refreshOrderCorrespondence(
        scope = appScope,
        correspondenceTarget = correspondenceTarget,
        correspondenceTimelineState = correspondenceTimelineState,
        backendRepository = backendRepository,
        currentUser = currentUser,
    )
}
