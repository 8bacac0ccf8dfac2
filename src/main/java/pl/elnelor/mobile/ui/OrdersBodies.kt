package pl.elnelor.mobile.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.tracking.WorkTrackingService
import pl.elnelor.mobile.tracking.WorkTrackingStore
import pl.elnelor.mobile.tracking.WorkTrackingSyncClient
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature
import pl.elnelor.mobile.ui.employee.updateGeoportalStatus

/**
 * OPEN_ORDERS: the open orders (all, or those assigned to the user) in OrderListSort's order; with one
 * selected, its details: the actions card, the toolbar with quick assignment, the AI diagnosis, a phone
 * to add, and for the admin the edit / assign / done dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun OpenOrdersBody(
    currentUser: DemoUser,
    canUseAiApprovals: Boolean,
    appScope: CoroutineScope,
    localDatabaseRepository: LocalDatabaseRepository,
    formDraftStore: FormDraftStore,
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
    selectedScreen: MutableState<HomeScreen>,
    backendRepository: BackendRepository,
    feedbackChatState: MutableState<FeedbackChatState>,
    contextualActionPanelRegistry: ContextualActionPanelRegistry,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val state by openOrdersViewModel.uiState.collectAsState()
    val sort = remember { mutableStateOf(OrderListSort()) }
    val onlyMine = remember { mutableStateOf(false) }
    var assignments by remember { mutableStateOf(emptySet<String>() to emptySet<String>()) }
    LaunchedEffect(state.items, currentUser.displayName, selectedOpenOrder.value == null) {
        assignments = withContext(Dispatchers.IO) { resolveOpenOrderAssignments(localDatabaseRepository, currentUser) }
    }
    val workTrackingStore = remember { WorkTrackingStore(appContext) }
    val workTrackingSyncClient = remember { WorkTrackingSyncClient(appContext) }
    val workTrackingPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) {
            WorkTrackingService.start(appContext)
            appScope.launch { workTrackingSyncClient.syncPending() }
        }
    }
    val activeWorkOrderId = remember { mutableStateOf(workTrackingStore.activeOrderId()) }
    val showUserWorkTrackingConsentDialog = remember { mutableStateOf(false) }
    val offerAiApprovalState = remember { mutableStateOf(OfferAiApprovalState()) }
    if (showUserWorkTrackingConsentDialog.value) {
        WorkTrackingConsentDialog(showUserWorkTrackingConsentDialog) {
            startWorkTrackingIfAllowed(context, workTrackingPermissionLauncher, appContext, appScope, workTrackingSyncClient)
        }
    }

    val order = selectedOpenOrder.value
    if (order == null) {
        OrderListHeader(sort, state.error, state.loading) {
            FilterChip(selected = onlyMine.value, onClick = { onlyMine.value = !onlyMine.value }, label = { Text("Moje zlecenia") })
        }
        val shown = state.items.filter { !onlyMine.value || it.systemId in assignments.first }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sort.value.sort(shown, { it.reportedAt }, { it.address }, { it.priority }), key = { it.systemId }) { item ->
                OrderListCard(item.id, item.address, item.orderTitle.ifBlank { item.issueDescription },
                    listOf(item.priority, item.status, item.assignedTechnicianName).filter { it.isNotBlank() }.joinToString(" · ")) {
                    selectedOpenOrderId.value = item.id
                    appScope.launch(Dispatchers.IO) { selectedOpenOrder.value = localDatabaseRepository.getOpenOrderById(item.id) ?: item }
                }
            }
        }
        return
    }

    val role = currentUser.role
    val isOrderAssigned = order.systemId in assignments.second
    val canUseNextStep = AccessMatrix.can(role, Feature.NEXT_STEP)
    val canUseTechnicianForm = AccessMatrix.can(role, Feature.TECHNICIAN_FORM)
    val showQuickAssignSection = remember(order.systemId) { mutableStateOf(false) }
    val showNextStepSection = remember(order.systemId) { mutableStateOf(false) }
    val showMeetingReminderSection = remember(order.systemId) { mutableStateOf(false) }
    val showRecommendationsSection = remember(order.systemId) { mutableStateOf(false) }
    val showTechnicianFormSection = remember(order.systemId) { mutableStateOf(false) }
    val showWaterMeterProtocol = remember(order.systemId) { mutableStateOf(false) }
    val showDiagnosis = remember(order.systemId) { mutableStateOf(false) }
    val resendManagerForwardSending = remember(order.systemId) { mutableStateOf(false) }
    val work = remember(order.systemId) { OpenOrderWorkState() }
    var phone by remember(order.systemId) { mutableStateOf(order.contactPhone) }
    val geoportalStatus = remember(order.systemId) { mutableStateOf("") }
    val diagnosisSections = listOf("Zgłoszenie" to order.issueDescription, "Miejsce" to order.place, "Ustalenia" to order.findings)
        .filter { it.second.isNotBlank() }
    val acceptOrder: () -> Unit = {
        appScope.launch(Dispatchers.IO) {
            assignOrderAndStartTracking(
                localDatabaseRepository, order, currentUser, buildAcceptOrderSyncPayload(order, currentUser), backendRepository,
                workTrackingStore, workTrackingConsentGiven(context), context, activeWorkOrderId, workTrackingPermissionLauncher,
                appContext, appScope, workTrackingSyncClient, showUserWorkTrackingConsentDialog, serverAccessEnabled,
                buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, approvalFeedbackItems,
                selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog, selectedOpenOrderId, selectedOpenOrder,
                selectedCompletedOrderId, selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress,
                showBuildingIssueNotes, showAssignOrderDialog, buildingContactsState, buildingIssueNotesState, buildingAssetsState,
                buildingReviewState, syntheticTestMode, selectedScreen, feedbackChatState,
            )
        }
    }

    val closeOrder = { selectedOpenOrder.value = null; selectedOpenOrderId.value = null }

    // The building notes of the order take the place of its details; its building's assets show over them.
    val orderBuilding = remember(order.systemId) { findOrderBuilding(localDatabaseRepository, order) }
    if (showBuildingIssueNotes.value) {
        BuildingIssueNotesBody(order, currentUser, buildingIssueNotesState, buildingContactsState, showBuildingIssueNotes,
            backendRepository, localDatabaseRepository, formDraftStore, appScope)
        return
    }
    BuildingAssetsDialog(buildingAssetsState)
    RegisterContextualActionPanel(contextualActionPanelRegistry, "open-order:${order.systemId}", 10, "Zlecenie ${order.id}", listOfNotNull(
        ContextualActionPanelAction("start", "Start work", primary = true, onClick = acceptOrder).takeIf { canUseTechnicianForm },
        ContextualActionPanelAction("back", "Back", onClick = closeOrder),
    ))
    LazyColumn(contentPadding = CreateOrderButtonRoom, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            DetailCard("${order.id} · ${order.address}", listOf(order.orderTitle, order.issueDescription, order.place, order.reporter,
                order.contactPhone, order.priority, order.status, order.assignedTechnicianName).filter { it.isNotBlank() })
            if (AccessMatrix.can(role, Feature.EDIT_ASSIGNMENT)) {
                Button(onClick = { showAssignOrderDialog.value = true }) { Text("Edytuj / przypisz") }
            }
        }
        item {
            OpenOrderDetailsActionsItem(
                canStartOrderWork = canUseTechnicianForm,
                isActiveWorkOrder = activeWorkOrderId.value == order.systemId.ifBlank { order.id },
                onStartOrderWork = acceptOrder,
                onOpenGeoportal = { appScope.launch { updateGeoportalStatus(context, geoportalStatus) } },
                onBack = closeOrder,
                onDeleteOrder = if (AccessMatrix.can(role, Feature.DELETE_ORDER)) {
                    {
                        appScope.launch(Dispatchers.IO) {
                            deleteOpenOrder(localDatabaseRepository, backendRepository, order, currentUser, context, openOrdersViewModel,
                                selectedOpenOrderId, selectedOpenOrder, showAssignOrderDialog, showBuildingIssueNotes, buildingIssueNotesState)
                        }
                    }
                } else null,
                canOpenBuildingIssueNotes = true,
                onOpenBuildingIssueNotes = {
                    openBuildingIssueNotes(order, backendRepository, localDatabaseRepository, formDraftStore, buildingIssueNotesState,
                        buildingContactsState, showBuildingIssueNotes, appScope)
                },
                onOpenBuildingAssets = {
                    appScope.launch(Dispatchers.IO) { openBuildingAssets(backendRepository, order.address, order.id, currentUser, buildingAssetsState) }
                },
                canOpenFullBuildingDetails = orderBuilding != null && AccessMatrix.can(role, Feature.TAB_BUILDINGS),
                onOpenFullBuildingDetails = {
                    selectedBuilding.value = orderBuilding
                    selectedScreen.value = HomeScreen.BUILDINGS
                },
                onOpenCorrespondence = { work.openCorrespondence(order) },
                onFeedbackRequest = { work.openFeedback(order, formDraftStore) },
            )(this)
            if (geoportalStatus.value.isNotBlank()) Text(geoportalStatus.value)
        }
        item {
            OrderDetailsCardItem(
                canAssign = canUseTechnicianForm,
                onAssignRequest = acceptOrder,
                isOrderAssigned = isOrderAssigned,
                showQuickAssignSection = showQuickAssignSection,
                canUseNextStep = canUseNextStep,
                showNextStepSection = showNextStepSection,
                canUseMeetingReminder = canUseTechnicianForm,
                showMeetingReminderSection = showMeetingReminderSection,
                canUseRecommendations = canUseNextStep,
                showRecommendationsSection = showRecommendationsSection,
                canUseTechnicianForm = canUseTechnicianForm,
                showTechnicianFormSection = showTechnicianFormSection,
                canResendManagerForward = AccessMatrix.can(role, Feature.EDIT_ASSIGNMENT),
                resendManagerForwardSending = resendManagerForwardSending,
                onResendManagerForward = {
                    appScope.launch(Dispatchers.IO) { resendOrderToManager(backendRepository, order, currentUser, context, openOrdersViewModel) }
                },
                coroutineScope = appScope,
                onOpenWaterMeterProtocol = { showWaterMeterProtocol.value = true },
            )(this)
        }
        if (showQuickAssignSection.value && !isOrderAssigned) {
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AssignedTechnician.entries.filter { it.displayName.isNotBlank() }.forEach { technician ->
                        OutlinedButton(onClick = {
                            appScope.launch(Dispatchers.IO) {
                                assignOrderToTechnician(
                                    localDatabaseRepository, order, technician, currentUser, context, serverAccessEnabled,
                                    buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel,
                                    approvalFeedbackItems, selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog,
                                    selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId, selectedCompletedOrder,
                                    selectedReviewItem, selectedBuildingReviewAddress, showBuildingIssueNotes, showAssignOrderDialog,
                                    buildingContactsState, buildingIssueNotesState, buildingAssetsState, buildingReviewState,
                                    syntheticTestMode, appScope, selectedScreen, backendRepository, feedbackChatState,
                                )
                            }
                        }) { Text(technician.label) }
                    }
                }
            }
        }
        item {
            OpenOrderWork(work, order, currentUser, showNextStepSection, showMeetingReminderSection, showTechnicianFormSection, appScope,
                localDatabaseRepository, backendRepository, formDraftStore, serverAccessEnabled, syntheticTestMode, buildingsViewModel,
                openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, approvalFeedbackItems, selectedBuilding,
                buildingHistoryFilter, showBuildingPhoneSearchDialog, selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId,
                selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress, showBuildingIssueNotes, showAssignOrderDialog,
                buildingContactsState, buildingIssueNotesState, buildingAssetsState, buildingReviewState, selectedScreen, feedbackChatState)
        }
        item {
            Card {
                OpenOrderDetailsCardContent(diagnosisSections, showDiagnosis, canUseNextStep, showNextStepSection,
                    canUseNextStep, showRecommendationsSection)(this)
            }
        }
        item {
            DiagnosisCard(diagnosisSections, showDiagnosis, canUseNextStep, showNextStepSection, canUseNextStep, showRecommendationsSection)
        }
        item {
            OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Telefon kontaktowy") }, singleLine = true)
            Button(onClick = {
                appScope.launch(Dispatchers.IO) {
                    saveOpenOrderPhone(localDatabaseRepository, order, phone, openOrdersViewModel, context, selectedOpenOrder, buildingContactsState)
                }
            }, enabled = phone.isNotBlank()) { Text("Dodaj numer do zlecenia") }
        }
    }
    OpenOrderWorkDialogs(work, order, currentUser, appScope, backendRepository, formDraftStore)
    WaterMeterProtocolOpener(showWaterMeterProtocol, order, backendRepository, currentUser, buildingsViewModel)
    if (showAssignOrderDialog.value) {
        AssignOrderDialog(order, formDraftStore, showAssignOrderDialog) { assignOrderState ->
            appScope.launch(Dispatchers.IO) {
                assignOrderSaveCoroutine(
                    assignOrderState.value, order, localDatabaseRepository, currentUser, backendRepository, formDraftStore,
                    canUseAiApprovals, context, showAssignOrderDialog, assignOrderState, selectedOpenOrderId, selectedOpenOrder,
                    buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, selectedScreen,
                    appScope, offerAiApprovalState,
                )
            }
        }
    }
}

/** COMPLETED_ORDERS: the completed orders in OrderListSort's order; with one selected, its details to complete or delete and its next step ("Co dalej"). */
@Composable
internal fun CompletedOrdersBody(
    currentUser: DemoUser,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    completedOrdersViewModel: CompletedOrdersViewModel,
    selectedCompletedOrderId: MutableState<String?>,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    reviewItemsViewModel: ReviewItemsViewModel,
    selectedScreen: MutableState<HomeScreen>,
    contextualActionPanelRegistry: ContextualActionPanelRegistry,
) {
    val context = LocalContext.current
    val state by completedOrdersViewModel.uiState.collectAsState()
    val sort = remember { mutableStateOf(OrderListSort()) }
    val order = selectedCompletedOrder.value
    if (order == null) {
        OrderListHeader(sort, state.error, state.loading) {}
        LazyColumn(contentPadding = CreateOrderButtonRoom, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(sort.value.sort(state.items, { it.completedAt }, { it.address }, { it.priority }), key = { it.systemId }) { item ->
                OrderListCard(item.id, item.address, item.actualWork.ifBlank { item.orderTitle }, listOf(item.completedAt, item.status)
                    .filter { it.isNotBlank() }.joinToString(" · ")) {
                    selectedCompletedOrderId.value = item.id
                    appScope.launch(Dispatchers.IO) { selectedCompletedOrder.value = localDatabaseRepository.getCompletedOrderById(item.id) ?: item }
                }
            }
        }
        return
    }
    val nextStepSaving = remember(order.systemId) { mutableStateOf(false) }
    val fields = remember(order) {
        listOf("Wykonane prace" to order.actualWork, "Czas" to order.finalTime, "Materiał" to order.finalMaterial,
            "Cena netto" to order.netPrice, "Uwagi" to order.notes).map { (label, value) -> label to mutableStateOf(value) }
    }
    val save: () -> Unit = {
        appScope.launch {
            val (actualWork, finalTime, finalMaterial, netPrice, notes) = fields.map { it.second.value }
            saveCompletedOrderDetails(localDatabaseRepository, order, actualWork, finalTime, finalMaterial, netPrice, notes, context,
                selectedCompletedOrder, currentUser, appScope, syntheticTestMode, backendRepository)
        }
    }
    val closeOrder = { selectedCompletedOrder.value = null; selectedCompletedOrderId.value = null }
    RegisterContextualActionPanel(contextualActionPanelRegistry, "completed-order:${order.systemId}", 10, "Zlecenie ${order.id}", listOf(
        ContextualActionPanelAction("save", "Zapisz uzupełnienie", primary = true, onClick = save),
        ContextualActionPanelAction("back", "Back", onClick = closeOrder),
    ))
    Column(Modifier.verticalScroll(rememberScrollState()).padding(CreateOrderButtonRoom), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DetailCard("${order.id} · ${order.address}", listOf(order.orderTitle, order.issueDescription, order.place, order.completedAt, order.status)
            .filter { it.isNotBlank() })
        fields.forEach { (label, value) ->
            OutlinedTextField(value = value.value, onValueChange = { value.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
        }
        Button(onClick = save) { Text("Zapisz uzupełnienie") }
        if (AccessMatrix.can(currentUser.role, Feature.NEXT_STEP)) {
            NextStepSection(order.id, order.requestData.localNumber, order.requestData.contactPhone, nextStepSaving.value, onSave = { submission ->
                nextStepSaving.value = true
                appScope.launch {
                    saveAdminNextStepAndNotify(localDatabaseRepository, order, submission, currentUser, backendRepository, order.adminNextStepSource(),
                        context, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, selectedScreen)
                    nextStepSaving.value = false
                }
            })
        }
        if (AccessMatrix.can(currentUser.role, Feature.DELETE_ORDER)) {
            OutlinedButton(onClick = {
                appScope.launch(Dispatchers.IO) {
                    deleteCompletedOrder(localDatabaseRepository, order, currentUser, backendRepository, completedOrdersViewModel, context,
                        selectedCompletedOrderId, selectedCompletedOrder)
                }
            }) { Text("Delete order") }
        }
        TextButton(onClick = closeOrder) { Text("Back") }
    }
}

/** The admin's dialog: the order's data, its technician, priority and state (AssignOrderState, kept as the assign_order draft). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AssignOrderDialog(
    order: OpenOrderItem,
    formDraftStore: FormDraftStore,
    showAssignOrderDialog: MutableState<Boolean>,
    onSave: (MutableState<AssignOrderState>) -> Unit,
) {
    val assignOrderState = remember(order.systemId) {
        mutableStateOf(formDraftStore.loadAssignOrder(order.systemId) ?: AssignOrderState(
            scope = order.orderTitle, description = order.issueDescription, placeDescription = order.place,
            reportedBy = order.reporter, contactPhone = order.contactPhone,
            reporterMode = ReporterMode.entries.firstOrNull { it.value == order.settlementType.trim().uppercase() } ?: ReporterMode.WSPOLNOTA,
            assignedTechnician = AssignedTechnician.entries.firstOrNull { it.displayName == order.assignedTechnicianName && it.displayName.isNotBlank() }
                ?: AssignedTechnician.TECHNICZNY_1,
            priority = CreateOrderPriority.entries.firstOrNull { it.value == order.priority.trim().lowercase() } ?: CreateOrderPriority.NORMALNY,
        ))
    }
    val value = assignOrderState.value
    fun update(next: AssignOrderState) {
        assignOrderState.value = next
        formDraftStore.saveAssignOrder(order.systemId, next)
    }
    AlertDialog(
        onDismissRequest = { showAssignOrderDialog.value = false },
        title = { Text("Edycja i przydział zlecenia ${order.id}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf<Triple<String, String, (String) -> AssignOrderState>>(
                    Triple("Ulica", value.street) { value.copy(street = it) },
                    Triple("Numer budynku", value.buildingNumber) { value.copy(buildingNumber = it) },
                    Triple("Lokal", value.localNumber) { value.copy(localNumber = it) },
                    Triple("Rodzaj zgłoszenia", value.scope) { value.copy(scope = it) },
                    Triple("Opis", value.description) { value.copy(description = it) },
                    Triple("Miejsce", value.placeDescription) { value.copy(placeDescription = it) },
                    Triple("Zgłaszający", value.reportedBy) { value.copy(reportedBy = it) },
                    Triple("Telefon", value.contactPhone) { value.copy(contactPhone = it) },
                ).forEach { (label, text, change) ->
                    OutlinedTextField(value = text, onValueChange = { update(change(it)) }, label = { Text(label) }, singleLine = true)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    AssignedTechnician.entries.forEach {
                        FilterChip(selected = value.assignedTechnician == it, onClick = { update(value.copy(assignedTechnician = it)) }, label = { Text(it.label) })
                    }
                    CreateOrderPriority.entries.forEach {
                        FilterChip(selected = value.priority == it, onClick = { update(value.copy(priority = it)) }, label = { Text(it.label) })
                    }
                    ReporterMode.entries.forEach {
                        FilterChip(selected = value.reporterMode == it, onClick = { update(value.copy(reporterMode = it)) }, label = { Text(it.label) })
                    }
                    AssignOrderCompletion.entries.forEach {
                        FilterChip(selected = value.completion == it, onClick = { update(value.copy(completion = it)) }, label = { Text(it.label) })
                    }
                }
                value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !value.saving, onClick = {
                assignOrderState.value = value.copy(saving = true, error = null)
                onSave(assignOrderState)
            }) { Text("Zapisz przydział") }
        },
        dismissButton = { TextButton(onClick = { showAssignOrderDialog.value = false }) { Text("Anuluj") } },
    )
}

/** The worker's consent to recording work time and location, kept on the phone; with it, taking an order starts tracking. */
private fun workTrackingConsentGiven(context: Context) =
    context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).getBoolean(WORK_TRACKING_CONSENT, false)

private const val WORK_TRACKING_CONSENT = "work_tracking_consent"

@Composable
private fun WorkTrackingConsentDialog(show: MutableState<Boolean>, onConsent: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("Rejestrowanie czasu pracy") },
        text = { Text("W czasie pracy nad zleceniem aplikacja zapisuje zdarzenia pracy i położenie telefonu i wysyła je na serwer firmy.") },
        confirmButton = {
            Button(onClick = {
                context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().putBoolean(WORK_TRACKING_CONSENT, true).apply()
                show.value = false
                onConsent()
            }) { Text("Zgadzam się") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("Nie teraz") } },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrderListHeader(sort: MutableState<OrderListSort>, error: String?, loading: Boolean, extra: @Composable () -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OrderListSortField.entries.forEach { field ->
            val arrow = if (sort.value.field == field) (if (sort.value.ascending) " ↑" else " ↓") else ""
            FilterChip(selected = sort.value.field == field, onClick = { sort.value = sort.value.next(field) }, label = { Text(sortLabel(field) + arrow) })
        }
        extra()
    }
    if (loading) Text("Wczytywanie…")
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

private fun sortLabel(field: OrderListSortField) = when (field) {
    OrderListSortField.DATE -> "Data"
    OrderListSortField.ADDRESS -> "Adres"
    OrderListSortField.PRIORITY -> "Priorytet"
}

@Composable
private fun OrderListCard(id: String, address: String, title: String, meta: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("$id · $address", style = MaterialTheme.typography.titleSmall)
            if (title.isNotBlank()) Text(title)
            if (meta.isNotBlank()) Text(meta, style = MaterialTheme.typography.bodySmall)
        }
    }
}
