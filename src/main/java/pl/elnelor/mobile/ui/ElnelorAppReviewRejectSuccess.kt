/*
 * Ends a successful reject of a review item by updating the state shared with the Compose UI,
 * refreshing the data and showing a toast. invoke clears the stored draft of the review decision
 * and resets the decision state to idle. It then passes every view model and state holder it holds
 * to requestRefresh, and finally moves the selection to the next item. The constructor only stores
 * references, and nearly all of them are there just to be passed on to requestRefresh. Every
 * MutableState it writes is shared, so each write recomposes the UI that reads it.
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
 * Holds the next item to show and the state holders requestRefresh needs; it owns none of them and
 * reads or writes them only when invoke runs.
 */
internal class ElnelorAppReviewRejectSuccess(
    private val formDraftStore: FormDraftStore,
    private val nextItem: ReviewItem?,
    private val context: Context,
    private val reviewDecisionState: MutableState<ReviewDecisionState>,
    private val serverAccessEnabled: Boolean,
    private val buildingsViewModel: BuildingsViewModel,
    private val openOrdersViewModel: OpenOrdersViewModel,
    private val completedOrdersViewModel: CompletedOrdersViewModel,
    private val reviewItemsViewModel: ReviewItemsViewModel,
    private val approvalFeedbackItems: MutableState<List<FeedbackItem>>,
    private val selectedBuilding: MutableState<BuildingItem?>,
    private val buildingHistoryFilter: MutableState<String>,
    private val showBuildingPhoneSearchDialog: MutableState<Boolean>,
    private val selectedOpenOrderId: MutableState<String?>,
    private val selectedOpenOrder: MutableState<OpenOrderItem?>,
    private val selectedCompletedOrderId: MutableState<String?>,
    private val selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    private val selectedReviewItem: MutableState<ReviewItem?>,
    private val selectedBuildingReviewAddress: MutableState<String?>,
    private val showBuildingIssueNotes: MutableState<Boolean>,
    private val showAssignOrderDialog: MutableState<Boolean>,
    private val buildingContactsState: MutableState<BuildingContactsState>,
    private val buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    private val buildingAssetsState: MutableState<BuildingAssetsState>,
    private val buildingReviewState: MutableState<BuildingIssueReviewState>,
    private val syntheticTestMode: Boolean,
    private val appScope: CoroutineScope,
    private val selectedScreen: MutableState<HomeScreen>,
    private val currentUser: DemoUser,
    private val backendRepository: BackendRepository,
    private val feedbackChatState: MutableState<FeedbackChatState>
) {
    operator fun invoke() {
        // The rejection is saved, so the draft held in formDraftStore is dropped and will not be
        // restored into the decision form later.
        formDraftStore.clearReviewDecision()
        // copy keeps every other field of the decision and only ends saving; message and error are
        // cleared because the toast below reports success instead.
        reviewDecisionState.value = reviewDecisionState.value.copy(saving = false, message = null, error = null)
        // The arguments follow requestRefresh's parameter order and end with the two literal flags
        // true and false, so a change to that signature must be matched here.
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
            true,
            false
        )
        // This assignment runs after requestRefresh returns, so it replaces any selection that
        // call set synchronously; a null nextItem leaves no review item selected.
        selectedReviewItem.value = nextItem
        // A short toast with a fixed text confirms the rejection, because message was set to null
        // above.
        Toast.makeText(context, "Odrzucono opis", Toast.LENGTH_SHORT).show()
    }
}
