/*
 * Accepting an open order makes it the active work order in the tracking store and copies that id
 * into UI state. Tracking then starts if consent is ready; otherwise the consent dialog is raised.
 * After either branch the app data is refreshed and a short confirmation toast appears. The store
 * has to be updated before anything else, because the UI state is read back from it.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.tracking.WorkTrackingStore
import pl.elnelor.mobile.tracking.WorkTrackingSyncClient

/**
 * Most parameters are only passed through to requestRefresh; the order, store, consent flag,
 * tracking launcher, sync client and consent dialog flag are the only ones this function uses
 * itself.
 */
internal fun acceptWorkOrder(
    currentOrder: OpenOrderItem,
    workTrackingStore: WorkTrackingStore,
    workTrackingConsentReady: Boolean,
    context: Context,
    activeWorkOrderId: MutableState<String>,
    workTrackingPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    appContext: Context,
    appScope: CoroutineScope,
    workTrackingSyncClient: WorkTrackingSyncClient,
    showUserWorkTrackingConsentDialog: MutableState<Boolean>,
    serverAccessEnabled: Boolean,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    approvalFeedbackItems: MutableState<List<FeedbackItem>>,
    selectedBuilding: MutableState<BuildingItem?>,
    buildingHistoryFilter: MutableState<String>,
    showBuildingPhoneSearchDialog: MutableState<Boolean>,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    selectedCompletedOrderId: MutableState<String?>,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    selectedReviewItem: MutableState<ReviewItem?>,
    selectedBuildingReviewAddress: MutableState<String?>,
    showBuildingIssueNotes: MutableState<Boolean>,
    showAssignOrderDialog: MutableState<Boolean>,
    buildingContactsState: MutableState<BuildingContactsState>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingAssetsState: MutableState<BuildingAssetsState>,
    buildingReviewState: MutableState<BuildingIssueReviewState>,
    syntheticTestMode: Boolean,
    selectedScreen: MutableState<HomeScreen>,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    // The store keeps the order's systemId and falls back to id only when systemId is blank. For
    // example, an order with systemId "S-7" and id "A1" is stored as "S-7".
    workTrackingStore.setActiveOrderId(currentOrder.systemId.ifBlank { currentOrder.id })
    // activeWorkOrderId is set from what the store returns, not from the value just passed in, so
    // the UI always matches the store.
    activeWorkOrderId.value = workTrackingStore.activeOrderId()
    if (workTrackingConsentReady) {
        // Starting tracking is left to startWorkTrackingIfAllowed, which gets the permission
        // launcher as well as the sync client and scope.
        startWorkTrackingIfAllowed(
            context,
            workTrackingPermissionLauncher,
            appContext,
            appScope,
            workTrackingSyncClient
        )
    } else {
        // The order is already stored as active at this point; only the dialog flag is raised, and
        // tracking is not started here.
        showUserWorkTrackingConsentDialog.value = true
    }
    // The refresh runs whichever consent branch was taken, silently and without forcing the sync.
    requestRefresh(
        serverAccessEnabled,
        buildingsViewModel,
        openOrdersViewModel,
        completedOrdersViewModel,
        reviewItemsViewModel,
        approvalFeedbackItems,
        selectedBuilding,
        buildingHistoryFilter,
        showBuildingPhoneSearchDialog,
        selectedOpenOrderId,
        selectedOpenOrder,
        selectedCompletedOrderId,
        selectedCompletedOrder,
        selectedReviewItem,
        selectedBuildingReviewAddress,
        showBuildingIssueNotes,
        showAssignOrderDialog,
        buildingContactsState,
        buildingIssueNotesState,
        buildingAssetsState,
        buildingReviewState,
        syntheticTestMode,
        appScope,
        selectedScreen,
        currentUser,
        backendRepository,
        feedbackChatState,
        force = false,
        showLoading = false
    )
    // The confirmation toast appears on every call, whichever consent branch ran, once
    // requestRefresh has returned.
    Toast.makeText(context, "Przyjęto zlecenie i przypisano do Ciebie", Toast.LENGTH_SHORT).show()
}
