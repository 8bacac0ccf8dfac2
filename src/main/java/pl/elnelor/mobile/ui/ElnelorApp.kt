package pl.elnelor.mobile.ui

import android.app.Application
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.R
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.auth.LocalAuthUserStore
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.MobileConfigRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.createOfflineTestSessionRecorder
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.diagnostics.AppDiagnosticsLogger
import pl.elnelor.mobile.updates.UpdateCheckScheduler

/**
 * The root of the app: it creates the services, view models and states the screens share, shows the
 * login form until a user is signed in, the password change a new account must make, and then the
 * home shell: the top bar, the tab chips, the side dock and the body of the selected screen.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ElnelorApp(
    sharedOrderText: MutableState<String?>,
    openUpdateRequested: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val appScope = rememberCoroutineScope()
    val sessionPrefs = remember { appContext.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE) }
    val authState = remember { mutableStateOf(AuthUiState(currentUser = restoreSession(sessionPrefs))) }
    val authUser = authState.value.currentUser
    val localAuthPrefs = remember { appContext.getSharedPreferences(LOCAL_AUTH_PREFS, Context.MODE_PRIVATE) }
    val touchTraceLogger = remember { TouchTraceLogger(appContext) }
    val diagnosticsLogger = remember { AppDiagnosticsLogger(appContext) }
    val formDraftStore = remember { FormDraftStore(appContext) }
    val backendRepository = remember { BackendRepository(BuildConfig.BASE_URL, diagnosticsLogger, appContext) }
    val localDatabaseRepository = remember { LocalDatabaseRepository(appContext) }
    val authRepository = remember { AuthRepository(backendRepository, LocalAuthUserStore(appContext)) }
    val mobileConfigRepository = remember { MobileConfigRepository(appContext) }
    val recorder = remember { createOfflineTestSessionRecorder(appContext) }
    val buildingsViewModel = remember { BuildingsViewModel(appContext as Application) }
    val openOrdersViewModel = remember { OpenOrdersViewModel(appContext as Application) }
    val completedOrdersViewModel = remember { CompletedOrdersViewModel(appContext as Application) }
    val reviewItemsViewModel = remember { ReviewItemsViewModel(appContext as Application) }
    val syncStatus = localDatabaseRepository.syncStatus.collectAsState()

    val lastUserActivityAtMillis = remember { mutableStateOf(sessionPrefs.getLong("last_activity_ms", 0L)) }
    val mobileConfig = remember { mutableStateOf(mobileConfigRepository.getCached()) }
    val selectedScreen = remember { mutableStateOf(HomeScreen.OPEN_ORDERS) }
    val selectedReviewQueueMode = remember { mutableStateOf(ReviewQueueMode.DEFAULT) }
    // The role override and the password form belong to one user and go with them.
    val selectedRoleOverrideName = remember(authUser?.login) { mutableStateOf<String?>(null) }
    val topAdminMenuOpen = remember { mutableStateOf(false) }
    val leftActionDrawerOpen = remember { mutableStateOf(false) }
    val diagnosticsSummary = remember { mutableStateOf("") }
    val diagnosticsLines = remember { mutableStateOf(emptyList<String>()) }
    val versionGateState = remember { mutableStateOf(VersionGateState()) }
    val passwordChangeState = remember(authUser?.login) { mutableStateOf(ForcePasswordChangeState()) }
    val testSessionRecorderState = remember { mutableStateOf(TestSessionRecorderState()) }
    val selectedBuilding = remember { mutableStateOf<BuildingItem?>(null) }
    val selectedOpenOrder = remember { mutableStateOf<OpenOrderItem?>(null) }
    val selectedOpenOrderId = remember { mutableStateOf<String?>(null) }
    val selectedCompletedOrder = remember { mutableStateOf<CompletedOrderItem?>(null) }
    val selectedCompletedOrderId = remember { mutableStateOf<String?>(null) }
    val selectedReviewItem = remember { mutableStateOf<ReviewItem?>(null) }
    val selectedBuildingReviewAddress = remember { mutableStateOf<String?>(null) }
    val buildingHistoryFilter = remember { mutableStateOf("") }
    val buildingContactsState = remember { mutableStateOf(BuildingContactsState()) }
    val buildingIssueNotesState = remember { mutableStateOf(BuildingIssueNotesState()) }
    val buildingAssetsState = remember { mutableStateOf(BuildingAssetsState()) }
    val buildingReviewState = remember { mutableStateOf(BuildingIssueReviewState()) }
    val feedbackChatState = remember { mutableStateOf(FeedbackChatState()) }
    val approvalFeedbackItems = remember { mutableStateOf(emptyList<FeedbackItem>()) }
    val createUserAccountState = remember { mutableStateOf(CreateUserAccountState()) }
    val showBuildingIssueNotes = remember { mutableStateOf(false) }
    val showAssignOrderDialog = remember { mutableStateOf(false) }
    val showBuildingPhoneSearchDialog = remember { mutableStateOf(false) }
    val showCreateUserDialog = remember { mutableStateOf(false) }
    val showParkingBarrierDialog = remember { mutableStateOf(false) }
    val autoSendFeedbackScreenshotAfterPick = remember { mutableStateOf(false) }
    // The picked screenshot is taken up by the feedback chat.
    val feedbackScreenshotLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onFeedbackScreenshotPicked(uri, context, appScope, backendRepository, authState.value.currentUser, formDraftStore,
            autoSendFeedbackScreenshotAfterPick, feedbackChatState)
    }
    val syntheticTestMode = false

    // The cached config shows at once; the server's replaces it when it comes.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { refreshMobileConfigFromServer(mobileConfigRepository, backendRepository) } }
            .onSuccess { mobileConfig.value = it }
    }
    // The update panel opens from the details the version gate holds.
    LaunchedEffect(openUpdateRequested.value) {
        if (openUpdateRequested.value) {
            versionGateState.value = versionGateState.value.copy(showDetails = true)
            openUpdateRequested.value = false
        }
    }

    if (authUser == null) {
        LoginForm(authState) {
            val snapshot = authState.value
            if (snapshot.login.isBlank()) {
                authState.value = snapshot.copy(error = "Podaj login")
            } else if (!snapshot.loading) {
                authState.value = snapshot.copy(loading = true, error = null)
                appScope.launch {
                    loginAndOpenSession(
                        authRepository, snapshot.login, snapshot.password, diagnosticsLogger, touchTraceLogger, sessionPrefs,
                        appScope, syntheticTestMode, localDatabaseRepository, backendRepository, lastUserActivityAtMillis,
                        authState, diagnosticsSummary, diagnosticsLines,
                    )
                }
            }
        }
        return
    }
    if (authUser.mustChangePassword) {
        ForcePasswordChangeForm(passwordChangeState) {
            val snapshot = passwordChangeState.value
            if (snapshot.newPassword.isBlank() || snapshot.newPassword != snapshot.repeatPassword) {
                passwordChangeState.value = snapshot.copy(error = "Nowe hasło i jego powtórzenie muszą być takie same")
            } else if (!snapshot.saving) {
                passwordChangeState.value = snapshot.copy(saving = true, error = null, message = null)
                appScope.launch {
                    submitFirstPasswordChange(
                        authRepository, authUser, snapshot, authState, context, syntheticTestMode, sessionPrefs,
                        lastUserActivityAtMillis, appScope, localDatabaseRepository, backendRepository, passwordChangeState,
                    )
                }
            }
        }
        return
    }

    val isFieldTesterUser = isFieldTesterIdentity(authUser.login, authUser.displayName)
    val overrideRole = UserRole.values().firstOrNull { isFieldTesterUser && it.name == selectedRoleOverrideName.value }
    val currentUser = if (overrideRole == null) authUser else authUser.copy(role = overrideRole)
    val isPendingUser = currentUser.role == UserRole.PENDING
    val isCandidateChannel = isCandidateChannelBuild
    val canUseAiApprovals = currentUser.role == UserRole.ADMIN
    val availableReviewQueueModes = reviewQueueModesFor(currentUser.role)
    val serverAccessEnabled = !isPendingUser

    // A new user or role lands on a screen it may see and sets the shared data going.
    LaunchedEffect(currentUser.login, currentUser.role) {
        if (selectedReviewQueueMode.value !in availableReviewQueueModes) {
            selectedReviewQueueMode.value = availableReviewQueueModes.first()
        }
        selectedScreen.value = resolveAllowedHomeScreen(
            currentUser.role, currentUser.login, currentUser.displayName, selectedScreen.value, mobileConfig.value.reviewModuleEnabled,
        )
        UpdateCheckScheduler.scheduleForAuthenticatedSession(appContext)
        if (isPendingUser) {
            buildingsViewModel.clearForRestrictedPreview()
            openOrdersViewModel.clearForRestrictedPreview()
            completedOrdersViewModel.clearForRestrictedPreview()
            reviewItemsViewModel.clearForRestrictedPreview()
        }
    }
    LaunchedEffect(currentUser.login, selectedScreen.value) {
        if (serverAccessEnabled) {
            reloadVisibleData(buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, selectedScreen, force = false)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                expandedHeight = 88.dp,
                navigationIcon = {
                    IconButton(onClick = { leftActionDrawerOpen.value = !leftActionDrawerOpen.value }) {
                        Icon(Icons.Filled.Menu, contentDescription = "Menu boczne")
                    }
                },
                title = {
                    ElnelorAppContent(
                        stringResource(R.string.app_name), currentUser, topAdminMenuOpen, isFieldTesterUser, authState, sessionPrefs,
                        touchTraceLogger, selectedScreen, formDraftStore, feedbackScreenshotLauncher, isCandidateChannel,
                        selectedRoleOverrideName, mobileConfig, lastUserActivityAtMillis, selectedBuilding, selectedOpenOrder,
                        selectedCompletedOrder, selectedReviewItem, showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId,
                        buildingIssueNotesState, selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog,
                        autoSendFeedbackScreenshotAfterPick, feedbackChatState, showCreateUserDialog, createUserAccountState,
                        openParkingDialog = { showParkingBarrierDialog.value = true },
                    ).Content()
                },
                actions = {
                    ElnelorAppTopBarActions(
                        recorder, appContext, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel,
                        sessionPrefs, context, localAuthPrefs, appScope, localDatabaseRepository, authState, isPendingUser,
                        testSessionRecorderState, approvalFeedbackItems, selectedBuilding, buildingHistoryFilter,
                        showBuildingPhoneSearchDialog, selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId,
                        selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress, showBuildingIssueNotes,
                        showAssignOrderDialog, buildingContactsState, buildingIssueNotesState, buildingAssetsState, buildingReviewState,
                        lastUserActivityAtMillis, mobileConfig, syncStatus,
                    ).invoke(this)
                },
            )
        },
        floatingActionButton = {
            CreateOrderDialogHost(
                currentUser, sharedOrderText, appScope, backendRepository, localDatabaseRepository, formDraftStore, mobileConfig.value,
                isFieldTesterUser, syntheticTestMode, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel,
                selectedScreen, selectedBuilding, selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId, selectedCompletedOrder,
                selectedReviewItem,
            )
        },
    ) { padding ->
        Row(Modifier.padding(padding).fillMaxSize()) {
            if (leftActionDrawerOpen.value) {
                Column(Modifier.width(200.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                    ElnelorAppSideDockContent(
                        currentUser, authState, sessionPrefs, touchTraceLogger, selectedScreen, leftActionDrawerOpen, isPendingUser,
                        availableReviewQueueModes, canUseAiApprovals, isFieldTesterUser, isCandidateChannel, mobileConfig,
                        lastUserActivityAtMillis, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem,
                        showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState,
                        selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog, selectedReviewQueueMode,
                        serverAccessEnabled, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel,
                        syntheticTestMode, appScope, backendRepository, approvalFeedbackItems, showBuildingPhoneSearchDialog,
                        buildingContactsState, buildingAssetsState, buildingReviewState, feedbackChatState,
                    )()
                }
            }
            Column(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    with(
                        ElnelorAppFilterChips(
                            currentUser, authState, sessionPrefs, touchTraceLogger, selectedScreen, isPendingUser,
                            availableReviewQueueModes, canUseAiApprovals, isFieldTesterUser, isCandidateChannel,
                            lastUserActivityAtMillis, selectedBuilding, selectedOpenOrder, selectedCompletedOrder, selectedReviewItem,
                            showBuildingIssueNotes, buildingHistoryFilter, selectedOpenOrderId, buildingIssueNotesState,
                            selectedBuildingReviewAddress, selectedCompletedOrderId, showAssignOrderDialog, mobileConfig,
                            selectedReviewQueueMode, serverAccessEnabled, buildingsViewModel, openOrdersViewModel,
                            completedOrdersViewModel, reviewItemsViewModel, syntheticTestMode, appScope, backendRepository,
                            approvalFeedbackItems, showBuildingPhoneSearchDialog, buildingContactsState, buildingAssetsState,
                            buildingReviewState, feedbackChatState,
                        )
                    ) { Content() }
                }
                // The contextual action panel, the version gate with the update panel and the admin dialogs.
                val contextualActionPanelRegistry = remember { ContextualActionPanelRegistry() }
                ContextualActionPanel(contextualActionPanelRegistry)
                FieldTools(
                    currentUser, authState, versionGateState, authRepository, backendRepository, localDatabaseRepository, appScope,
                    sessionPrefs, lastUserActivityAtMillis, syntheticTestMode, showCreateUserDialog, createUserAccountState,
                    showParkingBarrierDialog,
                )
                // The title of the screen shown, above its body.
                Text(homeScreenTitle(selectedScreen.value, mobileConfig.value), style = MaterialTheme.typography.titleLarge)
                // The orders' screens (OrdersBodies.kt) and the new-order alerts while the app runs.
                if (serverAccessEnabled) OpenOrderAlerts(mobileConfig.value, openOrdersViewModel)
                when (selectedScreen.value) {
                    HomeScreen.OPEN_ORDERS -> OpenOrdersBody(
                        currentUser, canUseAiApprovals, appScope, localDatabaseRepository, formDraftStore, serverAccessEnabled,
                        buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, approvalFeedbackItems,
                        selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog, selectedOpenOrderId, selectedOpenOrder,
                        selectedCompletedOrderId, selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress,
                        showBuildingIssueNotes, showAssignOrderDialog, buildingContactsState, buildingIssueNotesState, buildingAssetsState,
                        buildingReviewState, syntheticTestMode, selectedScreen, backendRepository, feedbackChatState,
                        contextualActionPanelRegistry,
                    )
                    HomeScreen.COMPLETED_ORDERS -> CompletedOrdersBody(
                        currentUser, appScope, syntheticTestMode, localDatabaseRepository, backendRepository, completedOrdersViewModel,
                        selectedCompletedOrderId, selectedCompletedOrder, buildingsViewModel, openOrdersViewModel, reviewItemsViewModel, selectedScreen,
                        contextualActionPanelRegistry,
                    )
                    HomeScreen.WORK_TRACKING -> WorkTrackingBody(remember { mutableStateOf("") })
                    HomeScreen.REMINDER_DIAGNOSTICS -> ReminderDiagnosticsBody()
                    HomeScreen.REVIEW_ITEMS -> ReviewItemsBody(
                        currentUser, appScope, backendRepository, localDatabaseRepository, formDraftStore, touchTraceLogger, syntheticTestMode,
                        serverAccessEnabled, selectedReviewQueueMode, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel,
                        reviewItemsViewModel, approvalFeedbackItems, selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog,
                        selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId, selectedCompletedOrder, selectedReviewItem,
                        selectedBuildingReviewAddress, showBuildingIssueNotes, showAssignOrderDialog, buildingContactsState,
                        buildingIssueNotesState, buildingAssetsState, buildingReviewState, selectedScreen, feedbackChatState,
                        contextualActionPanelRegistry,
                    )
                    HomeScreen.AI_APPROVALS -> AiApprovalsBody(currentUser, canUseAiApprovals, appScope, backendRepository)
                    HomeScreen.FEEDBACK_CHAT -> FeedbackChatBody(
                        currentUser, appScope, backendRepository, formDraftStore, feedbackScreenshotLauncher, feedbackChatState,
                    )
                    HomeScreen.BUILDINGS -> BuildingsScreenBody(
                        buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, selectedBuilding, buildingHistoryFilter,
                        buildingContactsState, buildingAssetsState, showBuildingPhoneSearchDialog, backendRepository,
                        localDatabaseRepository, currentUser, appScope,
                    ) { order ->
                        selectedOpenOrder.value = order
                        selectedOpenOrderId.value = order.id
                        selectedScreen.value = HomeScreen.OPEN_ORDERS
                    }
                    HomeScreen.BUILDING_INFO_REVIEW ->
                        BuildingInfoReviewBody(buildingReviewState, selectedBuildingReviewAddress, backendRepository, currentUser, appScope)
                    else -> Unit
                }
            }
        }
    }
}

@Composable
private fun LoginForm(authState: MutableState<AuthUiState>, onLogin: () -> Unit) {
    val state = authState.value
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = state.login,
            onValueChange = { authState.value = authState.value.copy(login = it, error = null) },
            label = { Text("Login") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.password,
            onValueChange = { authState.value = authState.value.copy(password = it, error = null) },
            label = { Text("Hasło") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = onLogin, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
            Text("Zaloguj")
        }
        if (state.loading) {
            CircularProgressIndicator()
        }
    }
}

@Composable
private fun ForcePasswordChangeForm(state: MutableState<ForcePasswordChangeState>, onSubmit: () -> Unit) {
    val value = state.value
    @Composable
    fun field(label: String, text: String, password: Boolean = false, update: (String) -> ForcePasswordChangeState) =
        OutlinedTextField(
            value = text,
            onValueChange = { state.value = update(it).copy(error = null) },
            label = { Text(label) },
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth(),
        )
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Pierwsze logowanie: ustaw własne hasło i dane kontaktowe", style = MaterialTheme.typography.titleMedium)
        field("Imię i nazwisko", value.contactFullName) { state.value.copy(contactFullName = it) }
        field("Telefon", value.contactPhone) { state.value.copy(contactPhone = it) }
        field("Telefon zapasowy", value.contactBackupPhone) { state.value.copy(contactBackupPhone = it) }
        field("E-mail", value.contactEmail) { state.value.copy(contactEmail = it) }
        field("Nowe hasło", value.newPassword, password = true) { state.value.copy(newPassword = it) }
        field("Powtórz hasło", value.repeatPassword, password = true) { state.value.copy(repeatPassword = it) }
        value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        value.message?.let { Text(it) }
        Button(onClick = onSubmit, enabled = !value.saving, modifier = Modifier.fillMaxWidth()) {
            Text("Ustaw hasło")
        }
        if (value.saving) {
            CircularProgressIndicator()
        }
    }
}
