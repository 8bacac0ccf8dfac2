/*
 * Records a technician assignment for an open order in the local database and then drives the UI
 * follow-up. assignOrderToTechnician writes through LocalDatabaseRepository inside runCatching, so
 * an exception from that write becomes a failure result instead of escaping. On success it
 * switches to the main dispatcher and hands the whole set of screen state, view models and
 * repositories to assignTechnicianSuccess, which requests a refresh and confirms with a Toast. On
 * failure it switches to the main dispatcher and passes the throwable to assignTechnicianFailure.
 * Either handler runs only after the write has returned.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

/**
 * Suspends until the write and the chosen handler have finished. Most parameters are not read
 * here: they are forwarded unchanged to assignTechnicianSuccess, so adding or renaming a state
 * holder means changing both signatures. The order id and priority come from currentOrder. The
 * technician name comes from technician.displayName, and the assigning user's name and role come
 * from currentUser.
 */
internal suspend fun assignOrderToTechnician(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: OpenOrderItem,
    technician: AssignedTechnician,
    currentUser: DemoUser,
    context: android.content.Context,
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
    backendRepository: BackendRepository,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    // Only the repository call is guarded. An exception thrown later inside the success handler
    // propagates out of this function and does not reach onFailure.
    runCatching {
        // The order keeps its existing priority. The assigning user is recorded by display name
        // and role label. Here markAsCompleted is always false.
        localDatabaseRepository.assignOrderToTechnician(
            orderId = currentOrder.id,
            technicianDisplayName = technician.displayName,
            assignedByName = currentUser.displayName,
            assignedByRole = currentUser.role.label,
            priority = currentOrder.priority,
            markAsCompleted = false
        )
    }.onSuccess {
        // The handlers show Toasts and pass Compose state on to requestRefresh, so they run on the
        // main thread whatever dispatcher the database write ran on.
        withContext(Dispatchers.Main) {
            assignTechnicianSuccess(
                context = context,
                technician = technician,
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
                feedbackChatState = feedbackChatState
            )
        }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            // The throwable's message, if it has one, is shown to the user;
            // assignTechnicianFailure supplies the fallback text.
            assignTechnicianFailure(context = context, throwable = throwable)
        }
    }
}
