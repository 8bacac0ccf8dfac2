/*
 * Draws the home screen's row of tab chips. Each chip appears only when the user's role or a flag
 * allows it, and is highlighted when selectedScreen holds its screen. A chip's click passes the
 * shared selection, dialog and session states to navigateTo with its target screen. Review chips,
 * one per queue mode, also store the mode, drop the open review item and request a refresh. The
 * class owns no state: every MutableState belongs to the caller, so changes made here show up
 * wherever else those states are read.
 */
package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

/**
 * Plain Boolean and list parameters such as isPendingUser, canUseAiApprovals and
 * availableReviewQueueModes are fixed when the instance is built, so a change in them needs a new
 * instance. The MutableState parameters are shared holders whose current value is read each time
 * they are used.
 */
internal class ElnelorAppFilterChips(
    private val currentUser: DemoUser,
    private val authState: MutableState<AuthUiState>,
    private val sessionPrefs: SharedPreferences,
    private val touchTraceLogger: TouchTraceLogger,
    private val selectedScreen: MutableState<HomeScreen>,
    private val isPendingUser: Boolean,
    private val availableReviewQueueModes: List<ReviewQueueMode>,
    private val canUseAiApprovals: Boolean,
    private val isFieldTesterUser: Boolean,
    private val isCandidateChannel: Boolean,
    private val lastUserActivityAtMillis: MutableState<Long>,
    private val selectedBuilding: MutableState<BuildingItem?>,
    private val selectedOpenOrder: MutableState<OpenOrderItem?>,
    private val selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    private val selectedReviewItem: MutableState<ReviewItem?>,
    private val showBuildingIssueNotes: MutableState<Boolean>,
    private val buildingHistoryFilter: MutableState<String>,
    private val selectedOpenOrderId: MutableState<String?>,
    private val buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    private val selectedBuildingReviewAddress: MutableState<String?>,
    private val selectedCompletedOrderId: MutableState<String?>,
    private val showAssignOrderDialog: MutableState<Boolean>,
    private val mobileConfig: MutableState<MobileConfig>,
    private val selectedReviewQueueMode: MutableState<ReviewQueueMode>,
    private val serverAccessEnabled: Boolean,
    private val buildingsViewModel: BuildingsViewModel,
    private val openOrdersViewModel: OpenOrdersViewModel,
    private val completedOrdersViewModel: CompletedOrdersViewModel,
    private val reviewItemsViewModel: ReviewItemsViewModel,
    private val syntheticTestMode: Boolean,
    private val appScope: CoroutineScope,
    private val backendRepository: BackendRepository,
    private val approvalFeedbackItems: MutableState<List<FeedbackItem>>,
    private val showBuildingPhoneSearchDialog: MutableState<Boolean>,
    private val buildingContactsState: MutableState<BuildingContactsState>,
    private val buildingAssetsState: MutableState<BuildingAssetsState>,
    private val buildingReviewState: MutableState<BuildingIssueReviewState>,
    private val feedbackChatState: MutableState<FeedbackChatState>,
) {
    // Must be called inside a FlowRow, since it extends FlowRowScope. Chips come in a fixed order:
    // open orders, completed orders, review modes, building info, AI approvals, buildings, work
    // tracking and reminder diagnostics. Each guard is checked separately, so a user who passes
    // none of them gets an empty row.
    @Composable
    fun FlowRowScope.Content() {
        // A role lacking the feature gets no chip at all rather than a disabled one. The
        // brace-less if guards only the FilterChip call that follows it.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_OPEN_ORDERS))
        FilterChip(
            selected = selectedScreen.value == HomeScreen.OPEN_ORDERS,
            onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                {
                    // The sixteen states are passed by position in the same order in all eight
                    // navigateTo calls in this method. A change to navigateTo's parameter order
                    // has to be repeated in every one of them. The remember above rebuilds this
                    // lambda only when one of its four keys changes. The lambda still sees current
                    // values because the other captured states are MutableState holders.
                    navigateTo(
                        touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        screen = HomeScreen.OPEN_ORDERS)
                }
            },
            label = { openOrdersChipLabel(mobileConfig) },
        )
        // Guarded like the open-orders chip, with its own feature. Its label also receives
        // mobileConfig, so the label text can depend on the current config.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_COMPLETED_ORDERS))
        FilterChip(
            selected = selectedScreen.value == HomeScreen.COMPLETED_ORDERS,
            onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                {
                    navigateTo(
                        touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        screen = HomeScreen.COMPLETED_ORDERS)
                }
            },
            label = { completedOrdersChipLabel(mobileConfig) },
        )
        // Reading mobileConfig.value here means a config change recomposes the row and can add or
        // remove the review chips. For example, a pending user sees the review chips even when
        // reviewModuleEnabled is false, as long as their role has TAB_REVIEW.
        if ((mobileConfig.value.reviewModuleEnabled || isPendingUser) &&
            AccessMatrix.can(currentUser.role, Feature.TAB_REVIEW)) {
            // One chip is drawn for each mode in list order, and an empty list shows no review
            // chips. A chip is selected only when both the screen is REVIEW_ITEMS and its mode
            // matches. With modes A and B while A is active, only A's chip is highlighted. The
            // remember sits inside the loop, and mode is one of its keys. If the list is
            // reordered, a chip at a given position gets a fresh callback rather than keeping the
            // one built for the mode that used to be there.
            availableReviewQueueModes.forEach { mode ->
                FilterChip(
                    selected = selectedScreen.value == HomeScreen.REVIEW_ITEMS &&
                        selectedReviewQueueMode.value == mode,
                    onClick = remember(mode, selectedReviewQueueMode, authState, sessionPrefs, touchTraceLogger, selectedScreen, serverAccessEnabled, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, syntheticTestMode, currentUser, appScope, backendRepository) {
                        {
                            // The mode is written before navigateTo and requestRefresh run, so
                            // both of them already see the tapped mode in selectedReviewQueueMode.
                            selectedReviewQueueMode.value = mode
                            // This runs on every review-chip tap, including a tap on the chip that
                            // is already selected. That tap therefore also closes any review item
                            // that was open.
                            selectedReviewItem.value = null
                            // The tap order is: store the mode, drop the open item, switch screens
                            // with navigateTo, then call requestRefresh.
                            navigateTo(
                                touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                                screen = HomeScreen.REVIEW_ITEMS)
                            // Unlike the other chips, a review-mode chip also asks for a refresh
                            // after navigating. It forces the refresh and shows no loading
                            // indicator.
                            requestRefresh(serverAccessEnabled, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, approvalFeedbackItems, selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog, selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId, selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress, showBuildingIssueNotes, showAssignOrderDialog, buildingContactsState, buildingIssueNotesState, buildingAssetsState, buildingReviewState, syntheticTestMode, appScope, selectedScreen, currentUser, backendRepository, feedbackChatState, force = true, showLoading = false)
                        }
                    },
                    label = { reviewModeChipLabel(mode, mobileConfig) },
                )
            }
        }
        // Unlike the review chips, this chip does not check reviewModuleEnabled; only the role's
        // TAB_BUILDING_INFO access decides whether it appears.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_BUILDING_INFO))
        FilterChip(
            selected = selectedScreen.value == HomeScreen.BUILDING_INFO_REVIEW,
            onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                {
                    navigateTo(
                        touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        screen = HomeScreen.BUILDING_INFO_REVIEW)
                }
            },
            label = { buildingInfoReviewChipLabel() },
        )
        // Shown from the canUseAiApprovals flag alone, with no AccessMatrix role check at this
        // point.
        if (canUseAiApprovals)
        FilterChip(
            selected = selectedScreen.value == HomeScreen.AI_APPROVALS,
            onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                {
                    navigateTo(
                        touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        screen = HomeScreen.AI_APPROVALS)
                }
            },
            label = { aiApprovalsChipLabel() },
        )
        // The buildings chip uses the same role check as the other tabs. Tapping it only
        // navigates, with no refresh request.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_BUILDINGS))
        FilterChip(
            selected = selectedScreen.value == HomeScreen.BUILDINGS,
            onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                {
                    navigateTo(
                        touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        screen = HomeScreen.BUILDINGS)
                }
            },
            label = { buildingsChipLabel(mobileConfig) },
        )
        // Shown only for field-tester users, from the isFieldTesterUser flag and not the role
        // matrix.
        if (isFieldTesterUser)
        FilterChip(
            selected = selectedScreen.value == HomeScreen.WORK_TRACKING,
            onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                {
                    navigateTo(
                        touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        screen = HomeScreen.WORK_TRACKING)
                }
            },
            label = { workTrackingChipLabel() },
        )
        // Shown only when isCandidateChannel is true. Like every non-review chip, its click goes
        // through navigateTo alone, and its label takes no config.
        if (isCandidateChannel)
        FilterChip(
            selected = selectedScreen.value == HomeScreen.REMINDER_DIAGNOSTICS,
            onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                {
                    navigateTo(
                        touchTraceLogger, sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        screen = HomeScreen.REMINDER_DIAGNOSTICS)
                }
            },
            label = { reminderDiagnosticsChipLabel() },
        )
    }
}
