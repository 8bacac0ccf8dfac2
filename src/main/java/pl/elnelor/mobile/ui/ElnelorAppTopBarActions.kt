/*
 * Builds the top bar's action area: a logout button and, when the mobile config turns it on, a
 * short sync-status line stacked under it. Every view model, preference store, scope and screen
 * state that logout has to touch comes in through the constructor. As a result, the composable
 * lambda needs nothing from its caller but the RowScope. A click hands all of those references to
 * performSecureLogout. The status line is computed from mobileConfig and syncStatus, and both are
 * read during composition, so a change to either redraws the line.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.R
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.OfflineTestSessionRecorder
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.data.local.SyncStatus

/**
 * Implements a composable function of the RowScope, so an instance can be passed wherever a
 * composable row-actions lambda is expected.
 */
internal class ElnelorAppTopBarActions(
    private val recorder: OfflineTestSessionRecorder?,
    private val appContext: Context,
    private val buildingsViewModel: BuildingsViewModel,
    private val openOrdersViewModel: OpenOrdersViewModel,
    private val completedOrdersViewModel: CompletedOrdersViewModel,
    private val reviewItemsViewModel: ReviewItemsViewModel,
    private val sessionPrefs: SharedPreferences,
    private val context: Context,
    private val localAuthPrefs: SharedPreferences,
    private val appScope: CoroutineScope,
    private val localDatabaseRepository: LocalDatabaseRepository,
    private val authState: MutableState<AuthUiState>,
    private val isPendingUser: Boolean,
    private val testSessionRecorderState: MutableState<TestSessionRecorderState>,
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
    private val lastUserActivityAtMillis: MutableState<Long>,
    private val mobileConfig: MutableState<MobileConfig>,
    private val syncStatus: State<SyncStatus>,
) : @Composable (RowScope) -> Unit {
    @Composable
override fun invoke(rowScope: RowScope) {
            // The logout callback is cached with remember, keyed on the listed dependencies.
            // Recomposition therefore reuses the same lambda for onClick and rebuilds it only when
            // one of those keys changes.
            val onLogout = remember(
                recorder,
                appContext,
                buildingsViewModel,
                openOrdersViewModel,
                completedOrdersViewModel,
                reviewItemsViewModel,
                sessionPrefs,
                context,
                localAuthPrefs,
                appScope,
                localDatabaseRepository,
                authState,
            ) {
                {
                    // This runs only when the button is clicked, never during composition. It
                    // receives both context and appContext, the view models, every selection and
                    // dialog flag, the per-building states, both preference stores and the auth
                    // state, so the logout routine can reset them together.
                    performSecureLogout(
                        appScope = appScope,
                        recorder = recorder,
                        testSessionRecorderState = testSessionRecorderState,
                        context = context,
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
                        sessionPrefs = sessionPrefs,
                        appContext = appContext,
                        localAuthPrefs = localAuthPrefs,
                        lastUserActivityAtMillis = lastUserActivityAtMillis,
                        localDatabaseRepository = localDatabaseRepository,
                        authState = authState,
                    )
                }
            }
            // The button and status text are stacked 2 dp apart and aligned to the end edge, so
            // the status text lines up under the button's end side.
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End,
            ) {
                TextButton(onClick = onLogout) {
                    Text(stringResource(R.string.logout))
                }
                // Reading mobileConfig.value here subscribes this composable to config changes, so
                // toggling showSyncStatus adds or removes the status line on the next
                // recomposition.
                if (mobileConfig.value.showSyncStatus) {
                    Text(
                        text = if (isPendingUser) {
                            "Oczekuje na role"
                        } else {
                            // Each field is read from syncStatus.value during composition, so any
                            // change to the sync state recomposes this text. Turning the three
                            // values into the short form is left to formatSyncStatusShort.
                            formatSyncStatusShort(
                                isSyncing = syncStatus.value.isSyncing,
                                lastSuccessfulSyncAtMillis = syncStatus.value.lastSuccessfulSyncAtMillis,
                                lastError = syncStatus.value.lastError,
                            )
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
    }
}
