package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.auth.normalizeAppLogin
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

/** The candidate channel is every build flavour but the stable one. */
internal val isCandidateChannelBuild: Boolean = BuildConfig.FLAVOR != "stable"

/** The field tester is the technician the GPS map and the relaxed order form were made for: his login, with his name. */
internal fun isFieldTesterIdentity(login: String, displayName: String): Boolean =
    normalizeAppLogin(login) == FIELD_TESTER_LOGIN &&
        displayName.trim().equals(AssignedTechnician.JACEK_HALOT.displayName, ignoreCase = true)

private const val FIELD_TESTER_LOGIN = "adam.przykladowy"

/** The review queue a role works in; a pending user previews the default one. */
internal fun reviewQueueModesFor(role: UserRole): List<ReviewQueueMode> = when (role) {
    UserRole.ADMIN -> listOf(ReviewQueueMode.ADMIN)
    UserRole.ADMIN_MANAGER -> listOf(ReviewQueueMode.MANAGER)
    UserRole.ACCOUNTING -> listOf(ReviewQueueMode.INVOICE)
    else -> listOf(ReviewQueueMode.DEFAULT)
}

/** Whether a role may see a home screen, by the same rules the chips and the side dock follow. */
internal fun canOpenHomeScreen(
    screen: HomeScreen,
    role: UserRole,
    userLogin: String,
    userDisplayName: String,
    reviewModuleEnabled: Boolean,
): Boolean = when (screen) {
    HomeScreen.OPEN_ORDERS -> AccessMatrix.can(role, Feature.TAB_OPEN_ORDERS)
    HomeScreen.COMPLETED_ORDERS -> AccessMatrix.can(role, Feature.TAB_COMPLETED_ORDERS)
    HomeScreen.REVIEW_ITEMS -> (reviewModuleEnabled || role == UserRole.PENDING) && AccessMatrix.can(role, Feature.TAB_REVIEW)
    HomeScreen.BUILDING_INFO_REVIEW -> AccessMatrix.can(role, Feature.TAB_BUILDING_INFO)
    HomeScreen.BUILDINGS -> AccessMatrix.can(role, Feature.TAB_BUILDINGS)
    HomeScreen.FEEDBACK_CHAT -> role == UserRole.ADMIN || AccessMatrix.can(role, Feature.TAB_FEEDBACK_CHAT)
    HomeScreen.AI_APPROVALS -> role == UserRole.ADMIN
    HomeScreen.WORK_TRACKING -> isFieldTesterIdentity(userLogin, userDisplayName)
    HomeScreen.REMINDER_DIAGNOSTICS -> isCandidateChannelBuild
    HomeScreen.OVERDUE_ORDERS -> false
}

/** The preferred screen when the role may see it, else the first screen it may see. */
internal fun resolveAllowedHomeScreen(
    role: UserRole,
    userLogin: String,
    userDisplayName: String,
    preferredScreen: HomeScreen,
    reviewModuleEnabled: Boolean,
): HomeScreen = (listOf(preferredScreen) + HomeScreen.values())
    .firstOrNull { canOpenHomeScreen(it, role, userLogin, userDisplayName, reviewModuleEnabled) }
    ?: HomeScreen.OPEN_ORDERS

/**
 * Opens a home screen: the activity clock and the trace record the move, and what was selected or
 * open on the screen left behind is let go.
 */
internal fun navigateTo(
    touchTraceLogger: TouchTraceLogger,
    sessionPrefs: SharedPreferences,
    lastUserActivityAtMillis: MutableState<Long>,
    authState: MutableState<AuthUiState>,
    selectedScreen: MutableState<HomeScreen>,
    selectedBuilding: MutableState<BuildingItem?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    selectedReviewItem: MutableState<ReviewItem?>,
    showBuildingIssueNotes: MutableState<Boolean>,
    buildingHistoryFilter: MutableState<String>,
    selectedOpenOrderId: MutableState<String?>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    selectedBuildingReviewAddress: MutableState<String?>,
    selectedCompletedOrderId: MutableState<String?>,
    showAssignOrderDialog: MutableState<Boolean>,
    screen: HomeScreen,
) {
    touchTraceLogger.logFlow("HOME", "navigateTo", screen.name, "z ${selectedScreen.value.name}", authState.value.currentUser?.login.orEmpty())
    val now = System.currentTimeMillis()
    writeLastUserActivityAtMillis(lastUserActivityAtMillis, now)
    sessionPrefs.edit().putLong("last_activity_ms", now).apply()
    selectedBuilding.value = null
    selectedOpenOrder.value = null
    selectedOpenOrderId.value = null
    selectedCompletedOrder.value = null
    selectedCompletedOrderId.value = null
    selectedReviewItem.value = null
    selectedBuildingReviewAddress.value = null
    buildingHistoryFilter.value = ""
    showBuildingIssueNotes.value = false
    showAssignOrderDialog.value = false
    buildingIssueNotesState.value = BuildingIssueNotesState()
    selectedScreen.value = screen
}

/** Reloads the data of the screen shown, from the server or, with fromServer false, from the local database. */
internal fun reloadVisibleData(
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
    force: Boolean,
    showLoading: Boolean = true,
    fromServer: Boolean = true,
) {
    when (selectedScreen.value) {
        HomeScreen.BUILDINGS ->
            if (fromServer) buildingsViewModel.refresh(force, showLoading) else buildingsViewModel.reloadFromLocal(showLoading)
        HomeScreen.OPEN_ORDERS, HomeScreen.OVERDUE_ORDERS ->
            if (fromServer) openOrdersViewModel.refresh(force, showLoading) else openOrdersViewModel.reloadFromLocal(showLoading)
        HomeScreen.COMPLETED_ORDERS ->
            if (fromServer) completedOrdersViewModel.refresh(force, showLoading) else completedOrdersViewModel.reloadFromLocal(showLoading)
        HomeScreen.REVIEW_ITEMS ->
            if (fromServer) reviewItemsViewModel.refresh(force, showLoading) else reviewItemsViewModel.reloadFromLocal(showLoading)
        else -> Unit
    }
}

/**
 * Reloads what the screen shows after a change: from the server while server access is on, else
 * from the local database. Synthetic test data is left as it is.
 */
internal fun requestRefresh(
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
    currentUser: DemoUser,
    backendRepository: BackendRepository?,
    feedbackChatState: MutableState<FeedbackChatState>,
    force: Boolean,
    showLoading: Boolean,
) {
    if (syntheticTestMode) return
    reloadVisibleData(
        buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, selectedScreen,
        force = force, showLoading = showLoading, fromServer = serverAccessEnabled,
    )
}

internal fun reviewTabLabelForMode(mode: ReviewQueueMode, config: MobileConfig): String = config.reviewItemsTabLabel

internal fun homeScreenTitle(screen: HomeScreen, config: MobileConfig): String = when (screen) {
    HomeScreen.OPEN_ORDERS, HomeScreen.OVERDUE_ORDERS -> config.openOrdersTabLabel
    HomeScreen.COMPLETED_ORDERS -> config.completedOrdersTabLabel
    HomeScreen.REVIEW_ITEMS -> config.reviewItemsTabLabel
    HomeScreen.BUILDINGS -> config.buildingsTabLabel
    HomeScreen.BUILDING_INFO_REVIEW -> "Informacje o budynku"
    HomeScreen.AI_APPROVALS -> "Zatwierdź AI"
    HomeScreen.WORK_TRACKING -> "Mapa GPS"
    HomeScreen.REMINDER_DIAGNOSTICS -> "Alarmy"
    HomeScreen.FEEDBACK_CHAT -> "Czat bug-zespół"
}

@Composable
internal fun openOrdersChipLabel(mobileConfig: MutableState<MobileConfig>) = Text(mobileConfig.value.openOrdersTabLabel)

@Composable
internal fun completedOrdersChipLabel(mobileConfig: MutableState<MobileConfig>) = Text(mobileConfig.value.completedOrdersTabLabel)

@Composable
internal fun reviewModeChipLabel(mode: ReviewQueueMode, mobileConfig: MutableState<MobileConfig>) =
    Text(reviewTabLabelForMode(mode, mobileConfig.value))

@Composable
internal fun buildingsChipLabel(mobileConfig: MutableState<MobileConfig>) = Text(mobileConfig.value.buildingsTabLabel)

@Composable
internal fun buildingInfoReviewChipLabel() = Text(homeScreenTitle(HomeScreen.BUILDING_INFO_REVIEW, MobileConfig.DEFAULT))

@Composable
internal fun aiApprovalsChipLabel() = Text(homeScreenTitle(HomeScreen.AI_APPROVALS, MobileConfig.DEFAULT))

@Composable
internal fun workTrackingChipLabel() = Text(homeScreenTitle(HomeScreen.WORK_TRACKING, MobileConfig.DEFAULT))

@Composable
internal fun reminderDiagnosticsChipLabel() = Text(homeScreenTitle(HomeScreen.REMINDER_DIAGNOSTICS, MobileConfig.DEFAULT))

@Composable
internal fun SideDockSection(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 12.dp, top = 12.dp, bottom = 4.dp),
    )
}

@Composable
internal fun SideDockButton(text: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text = text, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.fillMaxWidth())
    }
}

internal fun roleMenuItemLabel(role: UserRole): String = "Rola: ${role.label}"

/** The label of the admin-menu button: the role the user works in, marked for a field tester. */
internal class ElnelorAppAdminMenuButtonContent(
    private val isFieldTesterUser: Boolean,
    private val currentUser: DemoUser,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        Text(
            text = if (isFieldTesterUser) "${currentUser.role.label} (tester)" else currentUser.role.label,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Saves the chat draft and opens the gallery; the picked screenshot is sent when it comes back. */
internal fun pickScreenshotForServerUpload(
    feedbackScreenshotLauncher: ManagedActivityResultLauncher<String, Uri?>,
    autoSendFeedbackScreenshotAfterPick: MutableState<Boolean>,
    feedbackChatState: MutableState<FeedbackChatState>,
    formDraftStore: FormDraftStore,
    selectedScreen: MutableState<HomeScreen>,
) {
    formDraftStore.saveFeedbackChat(feedbackChatState.value)
    autoSendFeedbackScreenshotAfterPick.value = true
    selectedScreen.value = HomeScreen.FEEDBACK_CHAT
    feedbackScreenshotLauncher.launch("image/*")
}

internal fun formatSyncStatusShort(
    isSyncing: Boolean,
    lastSuccessfulSyncAtMillis: Long?,
    lastError: String?,
): String = when {
    isSyncing -> "Synchronizacja…"
    !lastError.isNullOrBlank() -> "Błąd synchronizacji"
    lastSuccessfulSyncAtMillis != null ->
        "Zsynchronizowano " + SimpleDateFormat("HH:mm", Locale("pl", "PL")).format(Date(lastSuccessfulSyncAtMillis))
    else -> "Bez synchronizacji"
}
