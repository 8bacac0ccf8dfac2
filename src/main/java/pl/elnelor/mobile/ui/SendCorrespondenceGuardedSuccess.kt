package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository

internal fun sendCorrespondenceGuardedSuccess(
    correspondenceTimelineState: MutableState<OrderCorrespondenceTimelineUiState>,
    appScope: CoroutineScope,
    correspondenceTarget: MutableState<OrderCorrespondenceTarget?>,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
) {
    // Replaces the whole state, which drops the busy item and any earlier error. loading is
    // already true when the correspondence refresh is launched.
    correspondenceTimelineState.value = OrderCorrespondenceTimelineUiState(
        loading = true,
    )
    refreshOrderCorrespondence(
        scope = appScope,
        correspondenceTarget = correspondenceTarget,
        correspondenceTimelineState = correspondenceTimelineState,
        backendRepository = backendRepository,
        currentUser = currentUser,
    )
}
