package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository

/** Loads the offer AI drafts that wait for approval into offerAiApprovalState, for a user who may approve them. */
internal fun reloadOfferAiApprovals(
    shouldLoad: Boolean,
    scope: CoroutineScope,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    showLoading: Boolean,
) {
    if (!shouldLoad) return
    if (showLoading) offerAiApprovalState.value = offerAiApprovalState.value.copy(loading = true, error = null)
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { backendRepository.getOfferAiDrafts(currentUser.login, currentUser.role.name) } }
            .onSuccess { showOfferAiApprovals(it, offerAiApprovalState) }
            .onFailure { showOfferAiApprovalsError(it, offerAiApprovalState) }
    }
}
