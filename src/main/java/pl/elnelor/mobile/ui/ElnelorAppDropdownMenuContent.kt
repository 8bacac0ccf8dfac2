/*
 * Builds the entries of a top-bar dropdown menu and shows each entry only when the current user's
 * flags or role allow it. The class owns no state of its own. It holds the app's shared
 * MutableState objects and writes to them from the click handlers. Every handler first closes the
 * menu through topAdminMenuOpen. It then does one of four things: changes the role override,
 * navigates through navigateTo, starts the screenshot picker, or opens a dialog. Each navigating
 * entry passes the same full set of selection and dialog states, so navigateTo gets all of them in
 * one call.
 */
package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

internal class ElnelorAppDropdownMenuContent(
    private val isFieldTesterUser: Boolean,
    private val currentUser: DemoUser,
    private val topAdminMenuOpen: MutableState<Boolean>,
    private val authState: MutableState<AuthUiState>,
    private val sessionPrefs: SharedPreferences,
    private val touchTraceLogger: TouchTraceLogger,
    private val selectedScreen: MutableState<HomeScreen>,
    private val formDraftStore: FormDraftStore,
    private val feedbackScreenshotLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val isCandidateChannel: Boolean,
    private val selectedRoleOverrideName: MutableState<String?>,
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
    private val autoSendFeedbackScreenshotAfterPick: MutableState<Boolean>,
    private val feedbackChatState: MutableState<FeedbackChatState>,
    private val showCreateUserDialog: MutableState<Boolean>,
    private val createUserAccountState: MutableState<CreateUserAccountState>,
    private val openParkingDialog: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    // Reads isFieldTesterUser, currentUser.role and isCandidateChannel on each composition to
    // decide which sections appear. The sections always appear in this order: role switches,
    // feedback chat, screenshot upload, admin entries, then diagnostics. An admin field tester on
    // the candidate channel sees every section.
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ): Unit = with(columnScope) {
        // Produces one entry per UserRole constant, in declaration order, so adding a constant to
        // the enum adds a menu entry here.
        if (isFieldTesterUser) {
            // Field testers can switch the active role; the screen is adjusted if the role may not see it.
            UserRole.values().forEach { role ->
                DropdownMenuItem(
                    text = { Text(text = roleMenuItemLabel(role)) },
                    onClick = remember(topAdminMenuOpen, selectedRoleOverrideName, role, currentUser, selectedScreen, authState, sessionPrefs, touchTraceLogger) {
                        {
                            // The menu is closed before any other state changes, so it is
                            // dismissed even when the role switch does not lead to navigation.
                            topAdminMenuOpen.value = false
                            // Stores the role's enum name as a String, not the enum itself;
                            // readers of this state must map the name back to a UserRole.
                            selectedRoleOverrideName.value = role.name
                            // Passes the newly chosen role together with the screen currently
                            // shown as the preferred one. mobileConfig and selectedScreen are read
                            // at click time, so the check uses the latest config and screen rather
                            // than values from composition.
                            val nextScreen = resolveAllowedHomeScreen(
                                role = role,
                                userLogin = currentUser.login,
                                userDisplayName = currentUser.displayName,
                                preferredScreen = selectedScreen.value,
                                reviewModuleEnabled = mobileConfig.value.reviewModuleEnabled,
                            )
                            // Navigation only happens when the resolved screen differs from the
                            // current one. If the new role may keep the current screen, navigateTo
                            // is not called and the current selections stay as they are.
                            if (nextScreen != selectedScreen.value) {
                                navigateTo(
                                    touchTraceLogger = touchTraceLogger,
                                    sessionPrefs = sessionPrefs,
                                    lastUserActivityAtMillis = lastUserActivityAtMillis,
                                    authState = authState,
                                    selectedScreen = selectedScreen,
                                    selectedBuilding = selectedBuilding,
                                    selectedOpenOrder = selectedOpenOrder,
                                    selectedCompletedOrder = selectedCompletedOrder,
                                    selectedReviewItem = selectedReviewItem,
                                    showBuildingIssueNotes = showBuildingIssueNotes,
                                    buildingHistoryFilter = buildingHistoryFilter,
                                    selectedOpenOrderId = selectedOpenOrderId,
                                    buildingIssueNotesState = buildingIssueNotesState,
                                    selectedBuildingReviewAddress = selectedBuildingReviewAddress,
                                    selectedCompletedOrderId = selectedCompletedOrderId,
                                    showAssignOrderDialog = showAssignOrderDialog,
                                    screen = nextScreen,
                                )
                            }
                        }
                    },
                )
            }
        }
        // Admins always get this entry. Any other role gets it only when AccessMatrix grants
        // Feature.TAB_FEEDBACK_CHAT, so removing that grant from a role hides the entry for it.
        if (currentUser.role == UserRole.ADMIN || AccessMatrix.can(currentUser.role, Feature.TAB_FEEDBACK_CHAT)) {
            DropdownMenuItem(
                text = { Text(text = "Czat bug-zespół") },
                onClick = remember(topAdminMenuOpen, authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                    {
                        topAdminMenuOpen.value = false
                        // Unlike the role switch, this call has no equality check: navigateTo runs
                        // even when FEEDBACK_CHAT is already selected.
                        navigateTo(
                            touchTraceLogger = touchTraceLogger,
                            sessionPrefs = sessionPrefs,
                            lastUserActivityAtMillis = lastUserActivityAtMillis,
                            authState = authState,
                            selectedScreen = selectedScreen,
                            selectedBuilding = selectedBuilding,
                            selectedOpenOrder = selectedOpenOrder,
                            selectedCompletedOrder = selectedCompletedOrder,
                            selectedReviewItem = selectedReviewItem,
                            showBuildingIssueNotes = showBuildingIssueNotes,
                            buildingHistoryFilter = buildingHistoryFilter,
                            selectedOpenOrderId = selectedOpenOrderId,
                            buildingIssueNotesState = buildingIssueNotesState,
                            selectedBuildingReviewAddress = selectedBuildingReviewAddress,
                            selectedCompletedOrderId = selectedCompletedOrderId,
                            showAssignOrderDialog = showAssignOrderDialog,
                            screen = HomeScreen.FEEDBACK_CHAT,
                        )
                    }
                },
            )
        }
        // Depends only on the field-tester flag, not on the role. A field tester whose role lacks
        // chat access still sees this upload entry.
        if (isFieldTesterUser) {
            DropdownMenuItem(
                text = { Text(text = "Dodaj screenshot z galerii (upload)") },
                onClick = remember(topAdminMenuOpen, formDraftStore, selectedScreen, feedbackScreenshotLauncher) {
                    {
                        topAdminMenuOpen.value = false
                        // The launcher takes a String input and yields a nullable Uri. The picked
                        // image therefore arrives later through the launcher's result callback,
                        // not as a return value of this call.
                        pickScreenshotForServerUpload(
                            feedbackScreenshotLauncher = feedbackScreenshotLauncher,
                            autoSendFeedbackScreenshotAfterPick = autoSendFeedbackScreenshotAfterPick,
                            feedbackChatState = feedbackChatState,
                            formDraftStore = formDraftStore,
                            selectedScreen = selectedScreen,
                        )
                    }
                },
            )
        }
        // Both entries in this block appear only for users whose actual role is ADMIN.
        if (currentUser.role == UserRole.ADMIN) {
            DropdownMenuItem(
                text = { Text(text = "Dodaj nowe konto użytkownika") },
                onClick = remember(topAdminMenuOpen) {
                    {
                        topAdminMenuOpen.value = false
                        // Opening the dialog and resetting its state happen in the same click
                        // handler. Both writes therefore apply before the next composition.
                        showCreateUserDialog.value = true
                        // Replaces any previous form state with a fresh default, so the dialog
                        // never shows values left over from an earlier attempt.
                        createUserAccountState.value = CreateUserAccountState()
                    }
                },
            )
            DropdownMenuItem(
                text = { Text(text = "Bieg parkingowy baz") },
                onClick = remember(topAdminMenuOpen) {
                    {
                        topAdminMenuOpen.value = false
                        // Delegates to the callback passed into the constructor; the parking
                        // dialog's state is not managed here.
                        openParkingDialog()
                    }
                },
            )

        }
        // Depends only on the candidate-channel flag, not on role or field-tester status.
        if (isCandidateChannel) {
            DropdownMenuItem(
                text = { Text(text = "Diagnostyka przypomnień (EXPERIMENTAL)") },
                onClick = remember(topAdminMenuOpen, authState, sessionPrefs, touchTraceLogger, selectedScreen) {
                    {
                        topAdminMenuOpen.value = false
                        // Navigates to REMINDER_DIAGNOSTICS with the same state set as the chat
                        // entry, again without checking whether that screen is already selected.
                        navigateTo(
                            touchTraceLogger = touchTraceLogger,
                            sessionPrefs = sessionPrefs,
                            lastUserActivityAtMillis = lastUserActivityAtMillis,
                            authState = authState,
                            selectedScreen = selectedScreen,
                            selectedBuilding = selectedBuilding,
                            selectedOpenOrder = selectedOpenOrder,
                            selectedCompletedOrder = selectedCompletedOrder,
                            selectedReviewItem = selectedReviewItem,
                            showBuildingIssueNotes = showBuildingIssueNotes,
                            buildingHistoryFilter = buildingHistoryFilter,
                            selectedOpenOrderId = selectedOpenOrderId,
                            buildingIssueNotesState = buildingIssueNotesState,
                            selectedBuildingReviewAddress = selectedBuildingReviewAddress,
                            selectedCompletedOrderId = selectedCompletedOrderId,
                            showAssignOrderDialog = showAssignOrderDialog,
                            screen = HomeScreen.REMINDER_DIAGNOSTICS,
                        )
                    }
                },
            )
        }
    }
}
