/*
 * Finishes a successful assign-order save. It drops the stored draft, closes the dialog, and
 * clears both the form and the open-order selection. It then reloads the visible lists from cache,
 * refreshes AI offer approvals when the completed work allows it, and shows the server's message
 * as a toast.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem

internal fun finishAssignOrderSave(
    formDraftStore: FormDraftStore,
    snapshot: AssignOrderState,
    canUseAiApprovals: Boolean,
    context: Context,
    serverMessage: String,
    showAssignOrderDialog: MutableState<Boolean>,
    assignOrderState: MutableState<AssignOrderState>,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
    appScope: CoroutineScope,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
) {
    formDraftStore.clearAssignOrder()
    showAssignOrderDialog.value = false
    // A fresh default state means the next opening of the dialog starts empty.
    assignOrderState.value = AssignOrderState()
    selectedOpenOrderId.value = null
    // The id and the item are cleared together so neither one keeps pointing at the order just
    // saved.
    selectedOpenOrder.value = null
    // Only cached data is reloaded here (force = false).
    reloadVisibleData(
        buildingsViewModel = buildingsViewModel,
        openOrdersViewModel = openOrdersViewModel,
        completedOrdersViewModel = completedOrdersViewModel,
        reviewItemsViewModel = reviewItemsViewModel,
        selectedScreen = selectedScreen,
        force = false,
    )
    // The check reads snapshot because assignOrderState was already reset above and would no
    // longer hold the chosen completion.
    if (snapshot.completion == AssignOrderCompletion.WYKONANE && canUseAiApprovals) {
        reloadOfferAiApprovals(canUseAiApprovals, appScope, offerAiApprovalState, backendRepository, currentUser, false)
    }
    Toast.makeText(context, serverMessage, Toast.LENGTH_SHORT).show()
}
