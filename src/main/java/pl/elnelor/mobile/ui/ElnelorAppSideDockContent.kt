/*
 * Builds the side navigation dock as section headers and buttons. Each button is emitted only when
 * a role check, a config flag or a constructor flag allows it. Every button switches the shared
 * selectedScreen by calling navigateTo with the same set of selection and dialog holders and its
 * own target screen, then closes the left action drawer. Review buttons are produced one per entry
 * in availableReviewQueueModes and go through onReviewModeClick, which also sets the queue mode,
 * clears the selected review item and requests a forced refresh. All mutable state lives in
 * holders passed in by the caller, so the dock reads and writes the caller's own values, and
 * labels follow mobileConfig as it changes.
 */
package pl.elnelor.mobile.ui

import android.content.SharedPreferences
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
 * Holds no state of its own. Each constructor value is either a plain value fixed for this
 * instance or a MutableState holder owned by the caller, and clicks write straight into those
 * holders. Plain flags such as isPendingUser, canUseAiApprovals, isFieldTesterUser and
 * isCandidateChannel are read during composition only to decide which buttons appear, so a change
 * to them takes effect only through a new instance.
 */
internal class ElnelorAppSideDockContent(
    private val currentUser: DemoUser,
    private val authState: MutableState<AuthUiState>,
    private val sessionPrefs: SharedPreferences,
    private val touchTraceLogger: TouchTraceLogger,
    private val selectedScreen: MutableState<HomeScreen>,
    private val leftActionDrawerOpen: MutableState<Boolean>,
    private val isPendingUser: Boolean,
    private val availableReviewQueueModes: List<ReviewQueueMode>,
    private val canUseAiApprovals: Boolean,
    private val isFieldTesterUser: Boolean,
    private val isCandidateChannel: Boolean,
    private val mobileConfig: MutableState<MobileConfig>,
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
    private val selectedReviewQueueMode: MutableState<ReviewQueueMode>,
    private val serverAccessEnabled: Boolean,
    private val buildingsViewModel: BuildingsViewModel,
    private val openOrdersViewModel: OpenOrdersViewModel,
    private val completedOrdersViewModel: CompletedOrdersViewModel,
    private val reviewItemsViewModel: ReviewItemsViewModel,
    private val syntheticTestMode: Boolean,
    private val appScope: CoroutineScope,
    private val backendRepository: BackendRepository?,
    private val approvalFeedbackItems: MutableState<List<FeedbackItem>>,
    private val showBuildingPhoneSearchDialog: MutableState<Boolean>,
    private val buildingContactsState: MutableState<BuildingContactsState>,
    private val buildingAssetsState: MutableState<BuildingAssetsState>,
    private val buildingReviewState: MutableState<BuildingIssueReviewState>,
    private val feedbackChatState: MutableState<FeedbackChatState>,
) {
    // Declared as an operator so a caller can emit the dock by calling the instance like a
    // function inside a composable. Headers come in a fixed order: Listy, Zatwierdzenia,
    // Informacje, Budynki i mapa. No header follows Budynki i mapa, so Mapa GPS and Alarmy also
    // appear under it.
    @Composable
    operator fun invoke() {
        // Section headers are emitted unconditionally, so a header can stand with no buttons below
        // it, for example Informacje when the role lacks TAB_BUILDING_INFO.
        SideDockSection("Listy")
        // When AccessMatrix.can returns false for the role and feature, the button is not emitted
        // at all rather than shown disabled.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_OPEN_ORDERS)) {
            // Reading mobileConfig.value during composition subscribes this scope to config
            // changes, so a new openOrdersTabLabel redraws the button text without a new dock
            // instance.
            val config = mobileConfig.value
            // The onClick lambda is remembered with the holder objects as keys, not their values.
            // A holder stays the same object while its contents change, so one lambda is kept
            // across recompositions and reads current values only when tapped. Only a new key
            // object, such as a fresh selectedScreen holder, builds a new lambda.
            SideDockButton(
                text = config.openOrdersTabLabel,
                selected = selectedScreen.value == HomeScreen.OPEN_ORDERS,
                onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen) {
                    {
                        // navigateTo receives every selection and dialog holder plus the target
                        // screen. Among the plain navigation buttons in this dock, only that last
                        // argument differs.
                        navigateTo(touchTraceLogger, 
                            sessionPrefs,
                            lastUserActivityAtMillis,
                            authState,
                            selectedScreen,
                            selectedBuilding,
                            selectedOpenOrder,
                            selectedCompletedOrder,
                            selectedReviewItem,
                            showBuildingIssueNotes,
                            buildingHistoryFilter,
                            selectedOpenOrderId,
                            buildingIssueNotesState,
                            selectedBuildingReviewAddress,
                            selectedCompletedOrderId,
                            showAssignOrderDialog, 
                            HomeScreen.OPEN_ORDERS
                        )
                        // Closing the drawer is the final step of every dock button, so a single
                        // tap both switches the screen and dismisses the drawer.
                        leftActionDrawerOpen.value = false
                    }
                }
            )
        }
        // Follows the open-orders pattern with TAB_COMPLETED_ORDERS and
        // HomeScreen.COMPLETED_ORDERS. selected is true only while that screen is current.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_COMPLETED_ORDERS)) {
            val config = mobileConfig.value
            SideDockButton(
                text = config.completedOrdersTabLabel,
                selected = selectedScreen.value == HomeScreen.COMPLETED_ORDERS,
                onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen) {
                    {
                        navigateTo(touchTraceLogger, 
                            sessionPrefs,
                            lastUserActivityAtMillis,
                            authState,
                            selectedScreen,
                            selectedBuilding,
                            selectedOpenOrder,
                            selectedCompletedOrder,
                            selectedReviewItem,
                            showBuildingIssueNotes,
                            buildingHistoryFilter,
                            selectedOpenOrderId,
                            buildingIssueNotesState,
                            selectedBuildingReviewAddress,
                            selectedCompletedOrderId,
                            showAssignOrderDialog, 
                            HomeScreen.COMPLETED_ORDERS
                        )
                        leftActionDrawerOpen.value = false
                    }
                }
            )
        }
        // Both review and AI approval buttons fall under this header. With neither allowed, the
        // header still shows.
        SideDockSection("Zatwierdzenia")
        // Both conditions must hold. isPendingUser can stand in for a disabled
        // reviewModuleEnabled, but nothing bypasses the role check. A pending user with the module
        // off still sees review buttons if the role allows TAB_REVIEW, while any role without
        // TAB_REVIEW sees none. An empty availableReviewQueueModes also yields no buttons.
        if ((mobileConfig.value.reviewModuleEnabled || isPendingUser) && AccessMatrix.can(currentUser.role, Feature.TAB_REVIEW)) {
            // Emits one button per mode, in list order. remember inside the loop is tied to its
            // call position, so queueMode is a key. If the list changes from [A, B] to [B], the
            // first slot's key changes from A to B and its lambda is rebuilt instead of still
            // selecting A.
            availableReviewQueueModes.forEach { queueMode ->
                val reviewLabel = reviewTabLabelForMode(queueMode, mobileConfig.value)
                // Both checks are needed because every review button leads to
                // HomeScreen.REVIEW_ITEMS. Matching the mode as well leaves at most one of them
                // highlighted, and none while another screen is current.
                val isSelected = selectedScreen.value == HomeScreen.REVIEW_ITEMS &&
                    selectedReviewQueueMode.value == queueMode
                SideDockButton(
                    text = reviewLabel,
                    selected = isSelected,
                    onClick = remember(
                        queueMode,
                        selectedReviewQueueMode,
                        authState,
                        sessionPrefs,
                        touchTraceLogger,
                        selectedScreen,
                        serverAccessEnabled,
                        buildingsViewModel,
                        openOrdersViewModel,
                        completedOrdersViewModel,
                        reviewItemsViewModel,
                        syntheticTestMode,
                        currentUser,
                        appScope,
                        backendRepository,
                        leftActionDrawerOpen
                    ) {
                        { 
                            // All work is delegated to onReviewModeClick, which closes the drawer
                            // itself, so this lambda does not set leftActionDrawerOpen.
                            onReviewModeClick(queueMode, selectedReviewQueueMode, selectedReviewItem, touchTraceLogger, 
                                sessionPrefs, lastUserActivityAtMillis, authState, selectedScreen, 
                                selectedBuilding, selectedOpenOrder, selectedCompletedOrder, 
                                showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, 
                                buildingIssueNotesState, selectedBuildingReviewAddress, 
                                selectedCompletedOrderId, showAssignOrderDialog, serverAccessEnabled, 
                                buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, 
                                reviewItemsViewModel, approvalFeedbackItems, showBuildingPhoneSearchDialog, 
                                buildingContactsState, buildingAssetsState, buildingReviewState, 
                                syntheticTestMode, appScope, currentUser, backendRepository, 
                                feedbackChatState, leftActionDrawerOpen
                            )
                        }
                    }
                )
            }
        }
        // Gated only by canUseAiApprovals, with no AccessMatrix check here, so the code that
        // computes that flag alone decides whether this button appears.
        if (canUseAiApprovals) {
            SideDockButton(
                text = "Zatwierdź AI",
                selected = selectedScreen.value == HomeScreen.AI_APPROVALS,
                onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen) {
                    {
                        navigateTo(touchTraceLogger, 
                            sessionPrefs,
                            lastUserActivityAtMillis,
                            authState,
                            selectedScreen,
                            selectedBuilding,
                            selectedOpenOrder,
                            selectedCompletedOrder,
                            selectedReviewItem,
                            showBuildingIssueNotes,
                            buildingHistoryFilter,
                            selectedOpenOrderId,
                            buildingIssueNotesState,
                            selectedBuildingReviewAddress,
                            selectedCompletedOrderId,
                            showAssignOrderDialog, 
                            HomeScreen.AI_APPROVALS
                        )
                        leftActionDrawerOpen.value = false
                    }
                }
            )
        }
        SideDockSection("Informacje")
        // Unlike the list and buildings tabs, this label is fixed text, not taken from
        // mobileConfig.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_BUILDING_INFO)) {
            SideDockButton(
                text = "Informacje o budynku",
                selected = selectedScreen.value == HomeScreen.BUILDING_INFO_REVIEW,
                onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen) {
                    {
                        navigateTo(touchTraceLogger, 
                            sessionPrefs,
                            lastUserActivityAtMillis,
                            authState,
                            selectedScreen,
                            selectedBuilding,
                            selectedOpenOrder,
                            selectedCompletedOrder,
                            selectedReviewItem,
                            showBuildingIssueNotes,
                            buildingHistoryFilter,
                            selectedOpenOrderId,
                            buildingIssueNotesState,
                            selectedBuildingReviewAddress,
                            selectedCompletedOrderId,
                            showAssignOrderDialog, 
                            HomeScreen.BUILDING_INFO_REVIEW
                        )
                        leftActionDrawerOpen.value = false
                    }
                }
            )
        }
        // Under this header the first button depends on the role, and the other two depend on
        // plain flags.
        SideDockSection("Budynki i mapa")
        // The label comes from mobileConfig.buildingsTabLabel, read during composition like the
        // two list tab labels.
        if (AccessMatrix.can(currentUser.role, Feature.TAB_BUILDINGS)) {
            val config = mobileConfig.value
            SideDockButton(
                text = config.buildingsTabLabel,
                selected = selectedScreen.value == HomeScreen.BUILDINGS,
                onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen) {
                    {
                        navigateTo(touchTraceLogger, 
                            sessionPrefs,
                            lastUserActivityAtMillis,
                            authState,
                            selectedScreen,
                            selectedBuilding,
                            selectedOpenOrder,
                            selectedCompletedOrder,
                            selectedReviewItem,
                            showBuildingIssueNotes,
                            buildingHistoryFilter,
                            selectedOpenOrderId,
                            buildingIssueNotesState,
                            selectedBuildingReviewAddress,
                            selectedCompletedOrderId,
                            showAssignOrderDialog, 
                            HomeScreen.BUILDINGS
                        )
                        leftActionDrawerOpen.value = false
                    }
                }
            )
        }
        // Gated only by isFieldTesterUser, with no role check, and it leads to
        // HomeScreen.WORK_TRACKING.
        if (isFieldTesterUser) {
            SideDockButton(
                text = "Mapa GPS",
                selected = selectedScreen.value == HomeScreen.WORK_TRACKING,
                onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen) {
                    {
                        navigateTo(touchTraceLogger, 
                            sessionPrefs,
                            lastUserActivityAtMillis,
                            authState,
                            selectedScreen,
                            selectedBuilding,
                            selectedOpenOrder,
                            selectedCompletedOrder,
                            selectedReviewItem,
                            showBuildingIssueNotes,
                            buildingHistoryFilter,
                            selectedOpenOrderId,
                            buildingIssueNotesState,
                            selectedBuildingReviewAddress,
                            selectedCompletedOrderId,
                            showAssignOrderDialog, 
                            HomeScreen.WORK_TRACKING
                        )
                        leftActionDrawerOpen.value = false
                    }
                }
            )
        }
        // Gated only by isCandidateChannel, with no role check. Its label is Alarmy, and its
        // target is HomeScreen.REMINDER_DIAGNOSTICS.
        if (isCandidateChannel) {
            SideDockButton(
                text = "Alarmy",
                selected = selectedScreen.value == HomeScreen.REMINDER_DIAGNOSTICS,
                onClick = remember(authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen) {
                    {
                        navigateTo(touchTraceLogger, 
                            sessionPrefs,
                            lastUserActivityAtMillis,
                            authState,
                            selectedScreen,
                            selectedBuilding,
                            selectedOpenOrder,
                            selectedCompletedOrder,
                            selectedReviewItem,
                            showBuildingIssueNotes,
                            buildingHistoryFilter,
                            selectedOpenOrderId,
                            buildingIssueNotesState,
                            selectedBuildingReviewAddress,
                            selectedCompletedOrderId,
                            showAssignOrderDialog, 
                            HomeScreen.REMINDER_DIAGNOSTICS
                        )
                        leftActionDrawerOpen.value = false
                    }
                }
            )
        }
    }

    // The parameters repeat the class properties under the same names and shadow them, so the body
    // uses only what is passed in; the one caller passes those same properties. The steps run in
    // order: record the mode, drop the selected item, navigate, refresh, then close the drawer.
    private fun onReviewModeClick(
        queueMode: ReviewQueueMode,
        selectedReviewQueueMode: MutableState<ReviewQueueMode>,
        selectedReviewItem: MutableState<ReviewItem?>,
        touchTraceLogger: TouchTraceLogger,
        sessionPrefs: android.content.SharedPreferences,
        lastUserActivityAtMillis: MutableState<Long>,
        authState: MutableState<AuthUiState>,
        selectedScreen: MutableState<HomeScreen>,
        selectedBuilding: MutableState<BuildingItem?>,
        selectedOpenOrder: MutableState<OpenOrderItem?>,
        selectedCompletedOrder: MutableState<CompletedOrderItem?>,
        showBuildingIssueNotes: MutableState<Boolean>,
        buildingHistoryFilter: MutableState<String>,
        selectedOpenOrderId: MutableState<String?>,
        buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
        selectedBuildingReviewAddress: MutableState<String?>,
        selectedCompletedOrderId: MutableState<String?>,
        showAssignOrderDialog: MutableState<Boolean>,
        serverAccessEnabled: Boolean,
        buildingsViewModel: BuildingsViewModel,
        openOrdersViewModel: OpenOrdersViewModel,
        completedOrdersViewModel: CompletedOrdersViewModel,
        reviewItemsViewModel: ReviewItemsViewModel,
        approvalFeedbackItems: MutableState<List<FeedbackItem>>,
        showBuildingPhoneSearchDialog: MutableState<Boolean>,
        buildingContactsState: MutableState<BuildingContactsState>,
        buildingAssetsState: MutableState<BuildingAssetsState>,
        buildingReviewState: MutableState<BuildingIssueReviewState>,
        syntheticTestMode: Boolean,
        appScope: CoroutineScope,
        currentUser: pl.elnelor.mobile.auth.DemoUser,
        backendRepository: BackendRepository?,
        feedbackChatState: MutableState<FeedbackChatState>,
        leftActionDrawerOpen: MutableState<Boolean>
    ) {
        // Written before navigateTo and requestRefresh run, so both already see
        // selectedReviewQueueMode naming the queue that was tapped.
        selectedReviewQueueMode.value = queueMode
        // Clearing the item drops any selection made in the previously shown queue. Even tapping
        // the mode that is already selected leaves no review item chosen.
        selectedReviewItem.value = null
        // selectedReviewItem reaches navigateTo already set to null. Apart from that, this call
        // matches the plain navigation buttons, with HomeScreen.REVIEW_ITEMS as target.
        navigateTo(touchTraceLogger, 
            sessionPrefs,
            lastUserActivityAtMillis,
            authState,
            selectedScreen,
            selectedBuilding,
            selectedOpenOrder,
            selectedCompletedOrder,
            selectedReviewItem,
            showBuildingIssueNotes,
            buildingHistoryFilter,
            selectedOpenOrderId,
            buildingIssueNotesState,
            selectedBuildingReviewAddress,
            selectedCompletedOrderId,
            showAssignOrderDialog,
            HomeScreen.REVIEW_ITEMS
        )
        // Reloads after navigating. Server data is requested only when serverAccessEnabled;
        // otherwise the local data is reloaded. The refresh is forced and shows no loading
        // indicator.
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
        // Closed only after navigation and the refresh request, matching the other dock buttons
        // that close the drawer as their final step.
        leftActionDrawerOpen.value = false
    }
}
