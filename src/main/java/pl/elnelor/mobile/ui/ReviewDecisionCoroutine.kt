/*
 * Applies one administrator decision to a batch of review items, then updates the shared screen
 * state. It checks the user's role first. It then saves each item one by one through
 * persistReviewDecision and returns a pair: how many items were written as approvals and how many
 * as rejections. On success it logs the outcome, records the user activity, clears the decision
 * draft, sets the form message, requests a forced refresh and clears the selected review item. On
 * any failure it logs and records the error and writes it into the form's error field.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewAction
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

/**
 * Most of the MutableState and view model parameters are only passed on to requestRefresh. This
 * function itself writes only reviewDecisionState and selectedReviewItem, and it reads
 * selectedReviewQueueMode.
 */
internal suspend fun runReviewDecision(
    user: DemoUser,
    action: ReviewAction,
    approvedItems: List<ReviewItem>,
    rejectedItems: List<ReviewItem>,
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    selectedReviewQueueMode: MutableState<ReviewQueueMode>,
    reviewDecisionState: MutableState<ReviewDecisionState>,
    touchTraceLogger: TouchTraceLogger,
    currentReview: ReviewItem,
    formDraftStore: FormDraftStore,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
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
    runCatching {
        // The check sits inside runCatching so a denial appears as the form's error and
        // does not propagate to the caller.
        if (!AccessMatrix.can(user.role, Feature.REVIEW_DECISION)) {
            throw IllegalStateException("Brak uprawnie\u0144 do decyzji review")
        }
        // The counters rise only after each write returns. Items are written in order, so an
        // exception part way through leaves the earlier items saved. The failure path then reports
        // the error message but no counts.
        var approved = 0
        var rejected = 0
        // This label is sent to the backend for the approved targets only. The rejected targets
        // are always stored as "reject", whatever the chosen action.
        val actionLabel = when (action) {
            ReviewAction.APPROVE_PARTIAL -> "approve_partial"
            ReviewAction.APPROVE_FINAL -> "approve"
            ReviewAction.REJECT -> "reject"
            ReviewAction.QUESTION -> "question"
        }
        // A rejection applies to every selected item, approved ones included.
        val approvedTargets = if (action == ReviewAction.REJECT) emptyList() else approvedItems
        // Example: REJECT with 2 approved and 1 rejected item gives 0 approved targets and 3
        // rejected targets, so the result is a=0, r=3. QUESTION with the same lists writes 2 items
        // as "question" and 1 as "reject", so the result is a=2, r=1.
        val rejectedTargets = if (action == ReviewAction.REJECT) approvedItems + rejectedItems else rejectedItems
        // The queue mode and the comment are read from state on each call, so every item in the
        // batch gets the values current at the time it is written.
        approvedTargets.forEach { item ->
            persistReviewDecision(
                backendRepository = backendRepository,
                localDatabaseRepository = localDatabaseRepository,
                review = item,
                action = actionLabel,
                queueMode = selectedReviewQueueMode.value,
                actorDisplayName = user.displayName,
                actorRole = user.role.name,
                decisionComment = reviewDecisionState.value.comment,
            )
            approved += 1
        }
        rejectedTargets.forEach { item ->
            persistReviewDecision(
                backendRepository = backendRepository,
                localDatabaseRepository = localDatabaseRepository,
                review = item,
                action = "reject",
                queueMode = selectedReviewQueueMode.value,
                actorDisplayName = user.displayName,
                actorRole = user.role.name,
                decisionComment = reviewDecisionState.value.comment,
            )
            rejected += 1
        }
        // This pair becomes the value of runCatching, and onSuccess destructures it into the two
        // counts.
        approved to rejected
    }.onSuccess { (approved, rejected) ->
        val actionLabel = when (action) {
            ReviewAction.APPROVE_PARTIAL -> "roboczo"
            ReviewAction.APPROVE_FINAL -> "zamkni\u0119cie"
            ReviewAction.REJECT -> "odrzucenie"
            ReviewAction.QUESTION -> "pytanie"
        }
        // The target is the order id, or the file name when the order id is blank. The same
        // fallback is used for the activity record and on the failure path.
        touchTraceLogger.logFlow(
            screen = "REVIEW_DETAILS",
            what = "reviewDecision",
            withWhat = currentReview.orderId.ifBlank { currentReview.fileName },
            why = "decyzja administratora",
            result = "success:$actionLabel,a=$approved,r=$rejected",
        )
        recordCurrentUserActivity(
            currentUser = user,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "REVIEW_DETAILS",
            actionType = "review_decision",
            targetLabel = currentReview.orderId.ifBlank { currentReview.fileName },
            filterLabel = actionLabel,
            resultLabel = "success:a=$approved,r=$rejected",
        )
        // The draft store is cleared only here, on the success path. After a failure the stored
        // draft is left untouched.
        formDraftStore.clearReviewDecision()
        reviewDecisionState.value = reviewDecisionState.value.copy(
            saving = false,
            message = "Decyzja: $actionLabel | zatwierdzono: $approved, odrzucono: $rejected",
            error = null,
        )
        // Every shared state holder is passed through, with force = true and showLoading = false.
        // This happens after the form message is set.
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
            currentUser = user,
            backendRepository = backendRepository,
            feedbackChatState = feedbackChatState,
            force = true,
            showLoading = false,
        )
        // Deselecting the review item is the last step of the success path, and it runs after the
        // refresh has been requested.
        selectedReviewItem.value = null
    }.onFailure { error ->
        touchTraceLogger.logFlow(
            screen = "REVIEW_DETAILS",
            what = "reviewDecision",
            withWhat = currentReview.orderId.ifBlank { currentReview.fileName },
            why = "decyzja administratora",
            result = "failed:${error.message ?: "error"}",
        )
        // Unlike the success record, this record's filter label carries the decision comment
        // instead of the action label.
        recordCurrentUserActivity(
            currentUser = user,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "REVIEW_DETAILS",
            actionType = "review_decision",
            targetLabel = currentReview.orderId.ifBlank { currentReview.fileName },
            filterLabel = reviewDecisionState.value.comment,
            resultLabel = "failed:${error.message ?: "error"}",
        )
        // saving is reset on both paths so the form can be submitted again. A generic
        // message is used when the exception has none.
        reviewDecisionState.value = reviewDecisionState.value.copy(
            saving = false,
            message = null,
            error = error.message ?: "Nie uda\u0142o si\u0119 zapisa\u0107 decyzji",
        )
    }
}
