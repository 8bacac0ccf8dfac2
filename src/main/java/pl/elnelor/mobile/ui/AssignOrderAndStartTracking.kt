/*
 * Records that the current user takes an open order, optionally sends that assignment to the
 * server, and then starts work on the order through acceptWorkOrder. The local assignment, queuing
 * and flush run first inside runCatching. Only if none of them throws does control move to the
 * main dispatcher for acceptWorkOrder; otherwise the caught throwable goes to
 * acceptWorkOrderFailureToast. Most parameters are UI state holders and view models that this code
 * only forwards.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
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
import pl.elnelor.mobile.data.SubmittedOrderSyncPayload
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.tracking.WorkTrackingStore
import pl.elnelor.mobile.tracking.WorkTrackingSyncClient

/**
 * Must be called from a coroutine, and it suspends until the main-dispatcher step finishes. Only
 * localDatabaseRepository, currentOrder, currentUser, assignmentSyncPayload, backendRepository and
 * context are read here. Every other parameter is passed unchanged to acceptWorkOrder, so a new
 * state holder needed there has to be threaded through this signature too. Nothing is returned, so
 * outcomes show only through those state holders or the toast.
 */
internal suspend fun assignOrderAndStartTracking(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: OpenOrderItem,
    currentUser: DemoUser,
    assignmentSyncPayload: SubmittedOrderSyncPayload?,
    backendRepository: BackendRepository,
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
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    // The block's value is discarded, and runCatching only splits success from failure. Steps are
    // not rolled back: if the assignment was written but queuing or flushing throws, the local row
    // stays assigned while onFailure shows the toast and acceptWorkOrder never runs. A null
    // assignmentSyncPayload skips both server steps, so the order is assigned locally only and the
    // flow still continues to acceptWorkOrder.
    runCatching {
        // The current user is both the assignee and the actor. markAsCompleted is always false on
        // this path.
        localDatabaseRepository.assignOrderToTechnician(
            orderId = currentOrder.id,
            technicianDisplayName = currentUser.displayName,
            assignedByName = currentUser.displayName,
            assignedByRole = currentUser.role.label,
            priority = currentOrder.priority,
            markAsCompleted = false,
        )
        // Queue the assignment for the server and push pending actions right away
        assignmentSyncPayload?.let { payload ->
            localDatabaseRepository.queueSubmittedOrderSync(payload)
            // Runs after queueSubmittedOrderSync, so the action just queued is among the pending
            // ones. entityId comes from the payload rather than from currentOrder, tying the flush
            // to the order the payload names.
            localDatabaseRepository.flushPendingSyncActions(
                backendRepository = backendRepository,
                entityId = payload.orderId,
            )
        }
    }.onSuccess {
        // acceptWorkOrder receives Compose state holders and an activity result launcher, so it is
        // called on the main dispatcher. The local steps above run on whatever dispatcher the
        // caller uses.
        withContext(Dispatchers.Main) {
            // Reached only after the local assignment and any sync returned normally, so work is
            // never accepted for an order whose assignment threw.
            acceptWorkOrder(
                currentOrder = currentOrder,
                workTrackingStore = workTrackingStore,
                workTrackingConsentReady = workTrackingConsentReady,
                context = context,
                activeWorkOrderId = activeWorkOrderId,
                workTrackingPermissionLauncher = workTrackingPermissionLauncher,
                appContext = appContext,
                appScope = appScope,
                workTrackingSyncClient = workTrackingSyncClient,
                showUserWorkTrackingConsentDialog = showUserWorkTrackingConsentDialog,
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
                selectedScreen = selectedScreen,
                currentUser = currentUser,
                backendRepository = backendRepository,
                feedbackChatState = feedbackChatState,
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            // The throwable from whichever of the three steps failed is passed unchanged, and the
            // toast is shown from the main dispatcher with the same context.
            acceptWorkOrderFailureToast(
                context = context,
                throwable = error,
            )
        }
    }
}
