/*
 * Creates a follow-up order from a reviewed order and tells the user how it went. The database
 * call runs on the caller's dispatcher inside runCatching, so any exception it throws becomes a
 * failed Result instead of propagating. On success, the code switches to the main thread, calls
 * requestRefresh with all the passed view models and UI states, and shows a confirmation toast. On
 * failure, it shows an error toast instead. It must be called from a coroutine, and Toast and
 * Compose state are touched only inside withContext(Dispatchers.Main).
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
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

// Creates a follow-up order for the reviewed order, then refreshes the UI state on the main thread.
internal suspend fun createFollowUpOrder(
    localDatabaseRepository: LocalDatabaseRepository,
    currentReview: ReviewItem,
    currentUser: DemoUser,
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
    syntheticTestMode: Boolean,
    appScope: CoroutineScope,
    selectedScreen: MutableState<HomeScreen>,
    backendRepository: BackendRepository,
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    // Wrapping the call keeps a database failure from escaping to the caller's scope, and the
    // error becomes the toast text below.
    val result = runCatching {
        // The reviewed order's id becomes the parent. The current user's display name and role
        // label are recorded as the creator.
        localDatabaseRepository.createFollowUpOrderFromOrderId(
            parentOrderId = currentReview.orderId,
            createdByName = currentUser.displayName,
            createdByRole = currentUser.role.label,
        )
    }
    // The value returned by the repository is ignored. Only whether the call succeeded matters
    // here.
    result.onSuccess {
        // The refresh writes Compose state and the toast needs the main looper, so both run on the
        // main thread.
        withContext(Dispatchers.Main) {
            // The two trailing unnamed flags bind by position to the parameters that follow
            // feedbackChatState in requestRefresh's declaration. Reordering that signature would
            // silently change what they mean.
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
                true,
                false
            )
            // The toast is shown only after requestRefresh returns, so it appears after the
            // refresh has been requested.
            Toast.makeText(context, "Utworzono zlecenie wynikowe", Toast.LENGTH_SHORT).show()
        }
    }
    // This branch runs only when the success branch did not, so exactly one toast is shown per
    // call.
    result.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            // The exception's own message is preferred. The fixed text is used only when that
            // message is null.
            Toast.makeText(
                context,
                throwable.message ?: "Nie udało się utworzyć zlecenia wynikowego",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
