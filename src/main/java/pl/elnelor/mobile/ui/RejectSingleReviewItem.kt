/*
 * Rejects one review item by persisting a "reject" decision through persistReviewDecision. Either
 * outcome is written to the touch trace and recorded as user activity, and then the screen is
 * updated on the main thread. On success, the first of the remaining items becomes the next item
 * handed to the success handler, together with every screen state holder. On failure, only the
 * error and the decision state go to the failure handler.
 */
package pl.elnelor.mobile.ui

import android.content.Context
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
 * Of the many MutableState parameters, only selectedReviewQueueMode and reviewDecisionState are
 * read here. The rest are forwarded untouched to the success handler.
 */
internal suspend fun rejectSingleReviewItem(
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    reviewItem: ReviewItem,
    currentUser: DemoUser,
    remainingItems: List<ReviewItem>,
    selectedReviewQueueMode: MutableState<ReviewQueueMode>,
    reviewDecisionState: MutableState<ReviewDecisionState>,
    touchTraceLogger: TouchTraceLogger,
    reviewItemKey: String,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    formDraftStore: FormDraftStore,
    context: Context,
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
    selectedScreen: MutableState<HomeScreen>,
    feedbackChatState: MutableState<FeedbackChatState>
) {
    // Only the persistence call and the choice of next item run inside runCatching. An exception
    // thrown later, while logging or updating the UI in onSuccess or onFailure, propagates to the
    // caller instead of reaching onFailure.
    runCatching {
        // The queue mode and the typed decision comment are read at this moment and sent with the
        // fixed action "reject".
        persistReviewDecision(
            backendRepository = backendRepository,
            localDatabaseRepository = localDatabaseRepository,
            review = reviewItem,
            action = "reject",
            queueMode = selectedReviewQueueMode.value,
            actorDisplayName = currentUser.displayName,
            actorRole = currentUser.role.name,
            decisionComment = reviewDecisionState.value.comment
        )
        // Reached only if persistence returned normally. An empty remainingItems list yields null,
        // which the success handler receives as nextItem.
        remainingItems.firstOrNull()
    }.onSuccess { nextItem ->
        touchTraceLogger.logFlow("REVIEW_DETAILS", "rejectSingleReviewItem", reviewItemKey, "odrzucenie pojedynczego opisu", "success")
        // Both branches use the same action type. The filter label is the order id, falling back
        // to the address when the order id is blank or whitespace.
        recordCurrentUserActivity(
            currentUser = currentUser,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "REVIEW_DETAILS",
            actionType = "reject_single_review_item",
            targetLabel = reviewItemKey,
            filterLabel = reviewItem.orderId.ifBlank { reviewItem.address },
            resultLabel = "success"
        )
        // The handler changes Compose state and view models, so it runs on the main dispatcher,
        // while the code before it may run on any dispatcher.
        withContext(Dispatchers.Main) {
            // ElnelorAppReviewRejectSuccess builds a function, which the trailing () invokes at
            // once inside this main-thread block.
            ElnelorAppReviewRejectSuccess(
                formDraftStore = formDraftStore,
                nextItem = nextItem,
                context = context,
                reviewDecisionState = reviewDecisionState,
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
            )()
        }
    }.onFailure { error ->
        touchTraceLogger.logFlow("REVIEW_DETAILS", "rejectSingleReviewItem", reviewItemKey, "odrzucenie pojedynczego opisu", "failed:${error.message ?: "error"}")
        // The result label carries the error message, or "error" when the throwable has none. For
        // example, a message "timeout" is recorded as "failed:timeout", matching the touch-trace
        // entry just above.
        recordCurrentUserActivity(
            currentUser = currentUser,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "REVIEW_DETAILS",
            actionType = "reject_single_review_item",
            targetLabel = reviewItemKey,
            filterLabel = reviewItem.orderId.ifBlank { reviewItem.address },
            resultLabel = "failed:${error.message ?: "error"}"
        )
        withContext(Dispatchers.Main) {
            // Same build-then-invoke pattern as the success path, but the failure handler receives
            // none of the selection or screen state holders, only the error and
            // reviewDecisionState.
            ElnelorAppReviewRejectFailure(error, reviewDecisionState)()
        }
    }
}
