/*
 * Renders a compact header fragment inside a FlowRow: the current user's display name, a text
 * button, and a dropdown menu anchored to that button. The class keeps no state of its own. Every
 * mutable value is a MutableState owned by the caller, and these are passed by reference to
 * ElnelorAppDropdownMenuContent, so menu actions write straight into that shared app state.
 * topAdminMenuOpen is the only state read and written here: the button sets it true, dismissal
 * sets it false, and its value drives whether the menu is expanded.
 */
package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem

// Shows the signed-in user's name followed by a button that opens the admin dropdown menu.
internal class ElnelorAppFlowRowContent(
    private val currentUser: DemoUser,
    private val topAdminMenuOpen: MutableState<Boolean>,
    private val isFieldTesterUser: Boolean,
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
) {
    // As an operator invoke, an instance can be called like a composable function, for example
    // ElnelorAppFlowRowContent(...)(this) from a FlowRow content lambda. The three children are
    // emitted in order into the caller's row.
    @Composable
    operator fun invoke(
        scope: FlowRowScope
    ) {
        // The name comes from the DemoUser given at construction rather than from a MutableState,
        // so this text changes only when a new instance is built with a different user.
        Text(
            text = this.currentUser.displayName,
            style = MaterialTheme.typography.labelSmall
        )
        // The Box holds both the button and the menu so that the DropdownMenu positions its popup
        // relative to the button, not the whole row.
        Box {
            // A click only sets the flag to true. Because the menu below reads
            // topAdminMenuOpen.value, that write triggers the recomposition that opens it. Zero
            // vertical padding keeps the button slim beside the label.
            TextButton(
                onClick = { topAdminMenuOpen.value = true },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
            ) {
                // The button's face is delegated to ElnelorAppAdminMenuButtonContent. It is built
                // on each recomposition from the tester flag and the user, and invoked with the
                // button's RowScope.
                ElnelorAppAdminMenuButtonContent(isFieldTesterUser, currentUser).invoke(this)
            }
            // The menu stays shown while the shared flag is true. onDismissRequest fires on a tap
            // outside or on back, and resets the flag to false; without that reset the menu could
            // not be closed by dismissal.
            DropdownMenu(
                expanded = topAdminMenuOpen.value,
                onDismissRequest = { topAdminMenuOpen.value = false }
            ) {
                // Arguments are passed by position, and several share a type
                // (MutableState<String?>, MutableState<Boolean>), so the compiler will not catch a
                // swapped pair. Keep this order matched to the ElnelorAppDropdownMenuContent
                // parameters. The same topAdminMenuOpen state is passed in so a chosen item can
                // close the menu.
                ElnelorAppDropdownMenuContent(
                    isFieldTesterUser,
                    currentUser,
                    topAdminMenuOpen,
                    authState,
                    sessionPrefs,
                    touchTraceLogger,
                    selectedScreen,
                    formDraftStore,
                    feedbackScreenshotLauncher,
                    isCandidateChannel,
                    selectedRoleOverrideName,
                    mobileConfig,
                    lastUserActivityAtMillis,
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
                    autoSendFeedbackScreenshotAfterPick,
                    feedbackChatState,
                    showCreateUserDialog,
                    createUserAccountState,
                    openParkingDialog,
                ).invoke(this)
            }
        }
    }
}
