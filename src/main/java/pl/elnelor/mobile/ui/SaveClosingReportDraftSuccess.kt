/*
 * Handles a successful save of a new closing-report draft version. It first asks for the offer AI
 * approvals to be reloaded, then writes a server message built from the response into the shared
 * approval state.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OfferAiDraftResponse

internal fun saveClosingReportDraftSuccess(
    response: OfferAiDraftResponse,
    canUseAiApprovals: Boolean,
    appScope: CoroutineScope,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
) {
    // canUseAiApprovals is passed as shouldLoad, and showLoading is false, so this reload does not
    // ask for a loading indicator.
    reloadOfferAiApprovals(
        shouldLoad = canUseAiApprovals,
        scope = appScope,
        offerAiApprovalState = offerAiApprovalState,
        backendRepository = backendRepository,
        currentUser = currentUser,
        showLoading = false,
    )
    // Clears activeItemKey and any earlier error so the success message stands alone, and ends
    // the saving flag.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        loading = false,
        activeItemKey = "",
        message = buildAiDraftSaveServerMessage(response),
        error = null,
    )
}
