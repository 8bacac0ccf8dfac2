/*
 * Shows the app's title with a wrapping row of content beneath it, handing shared screen and
 * session state to the row's content builder. ElnelorAppContent receives mostly MutableState
 * holders, a few plain values and services, and one callback. Content stacks the title over a
 * FlowRow, then builds ElnelorAppFlowRowContent from the same arguments and runs it inside that
 * row. The holders are passed by reference, so any write made further down is seen by every other
 * holder of the same object. Content is a composable and must be called from composition.
 */
package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem

/**
 * Most parameters are MutableState holders rather than their current values. Content never reads
 * any .value itself, so its own composition does not depend on those states; only code that reads
 * them further down recomposes when they change.
 */
internal class ElnelorAppContent(
    private val appTitle: String,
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
    private val openParkingDialog: () -> Unit
) {
    // Draws appTitle above the wrapping row. Every constructor argument except appTitle is passed
    // unchanged to ElnelorAppFlowRowContent.
    @Composable
    fun Content() {
    // Column places its children top to bottom, so the title always sits above the whole row,
    // whatever height the row grows to as it wraps.
    Column {
                    // Plain Text with no style or modifier, so the title uses the surrounding
                    // default text style and only its natural width.
                    Text(
                        text = appTitle
                    )
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // A fresh instance is built each time this lambda runs. invoke gets this,
                        // the FlowRow's scope, so whatever it emits is laid out as items of this
                        // row rather than of the Column.
                        ElnelorAppFlowRowContent(
                            currentUser = currentUser,
                            topAdminMenuOpen = topAdminMenuOpen,
                            isFieldTesterUser = isFieldTesterUser,
                            authState = authState,
                            sessionPrefs = sessionPrefs,
                            touchTraceLogger = touchTraceLogger,
                            selectedScreen = selectedScreen,
                            formDraftStore = formDraftStore,
                            feedbackScreenshotLauncher = feedbackScreenshotLauncher,
                            isCandidateChannel = isCandidateChannel,
                            selectedRoleOverrideName = selectedRoleOverrideName,
                            mobileConfig = mobileConfig,
                            lastUserActivityAtMillis = lastUserActivityAtMillis,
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
                            autoSendFeedbackScreenshotAfterPick = autoSendFeedbackScreenshotAfterPick,
                            feedbackChatState = feedbackChatState,
                            showCreateUserDialog = showCreateUserDialog,
                            createUserAccountState = createUserAccountState,
                            openParkingDialog = openParkingDialog
                        ).invoke(this)
                    }
                }
    }
}
