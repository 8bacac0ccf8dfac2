/*
 * Finishes a successful technician assignment on the UI side. It asks for a forced data refresh
 * through requestRefresh and then shows a short confirmation Toast that names the technician. The
 * refresh call receives every state holder, view model and repository this function was given,
 * unchanged, so this function adds only the fixed flags and the message. The only shown caller
 * invokes it on Dispatchers.Main after the database write has succeeded.
 */
package pl.elnelor.mobile.ui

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
 * Not a suspend function: it returns once requestRefresh has returned and the Toast is queued.
 * context is used only for the Toast, and technician only for its label in the message. All other
 * parameters pass straight through, so their names must stay in step with requestRefresh's named
 * parameters.
 */
internal fun assignTechnicianSuccess(
    context: android.content.Context,
    technician: AssignedTechnician,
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
    backendRepository: BackendRepository,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    // force is always true here, so the refresh after an assignment cannot be skipped
    // in favour of what is already loaded. The trailing false is passed by position and binds to
    // the parameter after force. Keep it in that slot if requestRefresh's parameters
    // are reordered.
    requestRefresh(serverAccessEnabled = serverAccessEnabled, buildingsViewModel = buildingsViewModel, openOrdersViewModel = openOrdersViewModel, completedOrdersViewModel = completedOrdersViewModel, reviewItemsViewModel = reviewItemsViewModel, approvalFeedbackItems = approvalFeedbackItems, selectedBuilding = selectedBuilding, buildingHistoryFilter = buildingHistoryFilter, showBuildingPhoneSearchDialog = showBuildingPhoneSearchDialog, selectedOpenOrderId = selectedOpenOrderId, selectedOpenOrder = selectedOpenOrder, selectedCompletedOrderId = selectedCompletedOrderId, selectedCompletedOrder = selectedCompletedOrder, selectedReviewItem = selectedReviewItem, selectedBuildingReviewAddress = selectedBuildingReviewAddress, showBuildingIssueNotes = showBuildingIssueNotes, showAssignOrderDialog = showAssignOrderDialog, buildingContactsState = buildingContactsState, buildingIssueNotesState = buildingIssueNotesState, buildingAssetsState = buildingAssetsState, buildingReviewState = buildingReviewState, syntheticTestMode = syntheticTestMode, appScope = appScope, selectedScreen = selectedScreen, currentUser = currentUser, backendRepository = backendRepository, feedbackChatState = feedbackChatState, force = true, false)
    // The message uses technician.label, while the database write made before this call stores
    // technician.displayName, so the two fields decide different texts. The Toast is shown only
    // after requestRefresh has returned.
    Toast.makeText(context, "Przypisano do: ${technician.label}", Toast.LENGTH_SHORT).show()
}
