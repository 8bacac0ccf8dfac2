/*
 * Completes a successful description approval by clearing the stored review-decision draft,
 * resetting the decision state, forcing a quiet reload through requestRefresh, then selecting the
 * next review item and showing a short toast. Most parameters are shared UI state and view models
 * passed straight through to requestRefresh. The function itself uses only formDraftStore,
 * reviewDecisionState, selectedReviewItem, nextItem and context. The steps run in a fixed order on
 * the caller's thread.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem

/**
 * Toast.makeText needs a thread with a Looper, and the body writes Compose MutableState values
 * directly, so call this from the main thread.
 */
internal fun approveDescriptionSucceeded(
    formDraftStore: FormDraftStore,
    nextItem: ReviewItem?,
    context: Context,
    reviewDecisionState: MutableState<ReviewDecisionState>,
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
    appScope: CoroutineScope,
    selectedScreen: MutableState<HomeScreen>,
    currentUser: DemoUser,
    backendRepository: BackendRepository?,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    // The stored draft is cleared before anything else, so the approved decision no longer lingers
    // in formDraftStore even if the later refresh call throws.
    formDraftStore.clearReviewDecision()
    // Error is reset to null as well, so an error left by approveDescriptionFailed from an earlier
    // attempt disappears once an approval succeeds.
    reviewDecisionState.value = reviewDecisionState.value.copy(saving = false, message = null, error = null)
    // Uses force = true and showLoading = false, so the lists reload after the approval instead of
    // keeping their old data.
    requestRefresh(
        serverAccessEnabled = serverAccessEnabled,
        buildingsViewModel = buildingsViewModel,
        openOrdersViewModel = openOrdersViewModel,
        completedOrdersViewModel = completedOrdersViewModel,
        reviewItemsViewModel = reviewItemsViewModel,
        approvalFeedbackItems = approvalFeedbackItems,
        selectedBuilding = selectedBuilding,
        buildingHistoryFilter = buildingHistoryFilter,
        showBuildingPhoneSearchDialog = showBuildingPhoneSearchDialog,
        selectedOpenOrderId = selectedOpenOrderId,
        selectedOpenOrder = selectedOpenOrder,
        selectedCompletedOrderId = selectedCompletedOrderId,
        selectedCompletedOrder = selectedCompletedOrder,
        selectedReviewItem = selectedReviewItem,
        selectedBuildingReviewAddress = selectedBuildingReviewAddress,
        showBuildingIssueNotes = showBuildingIssueNotes,
        showAssignOrderDialog = showAssignOrderDialog,
        buildingContactsState = buildingContactsState,
        buildingIssueNotesState = buildingIssueNotesState,
        buildingAssetsState = buildingAssetsState,
        buildingReviewState = buildingReviewState,
        syntheticTestMode = syntheticTestMode,
        appScope = appScope,
        selectedScreen = selectedScreen,
        currentUser = currentUser,
        backendRepository = backendRepository,
        feedbackChatState = feedbackChatState,
        force = true,
        showLoading = false
    )
    // This is assigned after the refresh call, so any value written to selectedReviewItem during
    // that call is replaced by nextItem. A null nextItem leaves no review item selected.
    selectedReviewItem.value = nextItem
    // The toast text is fixed and is shown whatever the values of serverAccessEnabled or
    // syntheticTestMode.
    Toast.makeText(context, "Zatwierdzono opis", Toast.LENGTH_SHORT).show()
}
