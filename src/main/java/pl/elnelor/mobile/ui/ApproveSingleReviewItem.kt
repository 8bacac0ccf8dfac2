/*
 * Saves a reviewer's approval of one review item, then updates the UI depending on whether saving
 * worked. The decision is saved first, inside runCatching. Either outcome writes a trace-log entry
 * and a user-activity record with the same screen code, action type and target. Only then does it
 * switch to the main dispatcher to call the success or failure handler. Most parameters are state
 * holders that are only passed on to the success handler.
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
 * This is a suspend function, so it must be called from a coroutine. The first element of
 * remainingItems becomes the next item shown. The queue mode and the decision comment are read
 * from their states once, before the save starts. Parameters from formDraftStore onward are used
 * only on the success path, except reviewDecisionState, which both handlers receive.
 */
internal suspend fun approveSingleReviewItem(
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
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    // runCatching wraps only the save and the choice of the next item. onSuccess runs only if
    // persistReviewDecision returns normally. An exception thrown later, inside the onSuccess
    // block, is not caught here. It reaches the caller without running onFailure.
    runCatching {
        // The backend action code is "approve_partial", while the activity records use
        // "approve_single_review_item". Renaming either one changes what each store sees.
        persistReviewDecision(
            backendRepository = backendRepository,
            localDatabaseRepository = localDatabaseRepository,
            review = reviewItem,
            action = "approve_partial",
            queueMode = selectedReviewQueueMode.value,
            actorDisplayName = currentUser.displayName,
            actorRole = currentUser.role.name,
            decisionComment = reviewDecisionState.value.comment,
        )
        // This is null when remainingItems is empty, and approveDescriptionSucceeded receives that null
        // as nextItem.
        remainingItems.firstOrNull()
    }.onSuccess { nextReviewItem ->
        touchTraceLogger.logFlow("REVIEW_DETAILS", "approveSingleReviewItem", reviewItemKey, "zatwierdzenie pojedynczego opisu", "success")
        // The label falls back to the address when orderId is blank. The failure record below uses
        // the same actionType and target, so the two differ only in result.
        recordCurrentUserActivity(
            currentUser = currentUser,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "REVIEW_DETAILS",
            actionType = "approve_single_review_item",
            targetLabel = reviewItemKey,
            filterLabel = reviewItem.orderId.ifBlank { reviewItem.address },
            resultLabel = "success",
        )
        // The activity record above runs on the caller's dispatcher. Only the handler that writes
        // Compose state and view models is moved to the main thread.
        withContext(Dispatchers.Main) {
            // Every selection, dialog flag and building-detail state goes to this handler. Here
            // nextItem can be null when no items remain.
            approveDescriptionSucceeded(
                formDraftStore = formDraftStore,
                nextItem = nextReviewItem,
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
                feedbackChatState = feedbackChatState,
            )
        }
    }.onFailure { error ->
        touchTraceLogger.logFlow("REVIEW_DETAILS", "approveSingleReviewItem", reviewItemKey, "zatwierdzenie pojedynczego opisu", "failed:${error.message ?: "error"}")
        // When the exception has no message, the result label becomes "failed:error". It is built
        // the same way as the trace-log result just above, so both records carry identical text.
        recordCurrentUserActivity(
            currentUser = currentUser,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "REVIEW_DETAILS",
            actionType = "approve_single_review_item",
            targetLabel = reviewItemKey,
            filterLabel = reviewItem.orderId.ifBlank { reviewItem.address },
            resultLabel = "failed:${error.message ?: "error"}",
        )
        // On failure, only reviewDecisionState is handed over. Selections, dialogs and the current
        // screen are not passed on, so they keep their values.
        withContext(Dispatchers.Main) {
            approveDescriptionFailed(error, reviewDecisionState)
        }
    }
}
