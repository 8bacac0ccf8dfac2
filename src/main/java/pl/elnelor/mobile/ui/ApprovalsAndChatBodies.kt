package pl.elnelor.mobile.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OfferAiDraftItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

/**
 * REVIEW_ITEMS: the technicians' descriptions waiting in the queue, one card per order and day; with one opened, each
 * description with its files and its own accept / reject, the admin's decision for the whole group, a follow-up order,
 * the admin's next step ("Co dalej") for the order, the removal from the queue and the notes written about the order.
 */
@Composable
internal fun ReviewItemsBody(
    currentUser: DemoUser,
    appScope: CoroutineScope,
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    formDraftStore: FormDraftStore,
    touchTraceLogger: TouchTraceLogger,
    syntheticTestMode: Boolean,
    serverAccessEnabled: Boolean,
    selectedReviewQueueMode: MutableState<ReviewQueueMode>,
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
    selectedScreen: MutableState<HomeScreen>,
    feedbackChatState: MutableState<FeedbackChatState>,
    contextualActionPanelRegistry: ContextualActionPanelRegistry,
) {
    val context = LocalContext.current
    val state by reviewItemsViewModel.uiState.collectAsState()
    val reviewDecisionState = remember { mutableStateOf(formDraftStore.loadReviewDecision() ?: ReviewDecisionState()) }
    val rejectedItemKeys = remember { mutableStateOf(emptySet<String>()) }
    val nextStepSaving = remember { mutableStateOf(false) }
    val canReviewDecision = AccessMatrix.can(currentUser.role, Feature.REVIEW_DECISION)
    val groups = state.items.groupBy { "${it.orderId}|${it.address}|${it.savedAt.take(10)}" }
        .map { (key, items) -> ReviewItemsGroup(key, items.first().address, items.first().orderId, items.first().savedAt.take(10), items) }

    val current = selectedReviewItem.value
    if (current == null) {
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.loading) Text("Ładowanie…")
        if (!state.loading && groups.isEmpty()) Text("Brak opisów do zatwierdzenia")
        Column(Modifier.verticalScroll(rememberScrollState()).padding(CreateOrderButtonRoom), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            groups.forEach { group ->
                Card(Modifier.fillMaxWidth().clickable { selectedReviewItem.value = group.latestItem }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(group.address.ifBlank { group.orderId }, fontWeight = FontWeight.Bold)
                        Text(listOf(group.orderId, group.dateKey, group.latestItem.submittedBy, "opisy: ${group.items.size}")
                            .filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        return
    }

    val groupKey = "${current.orderId}|${current.address}|${current.savedAt.take(10)}"
    val groupItems = groups.firstOrNull { it.key == groupKey }?.items ?: listOf(current)
    val approvedItems = groupItems.filter { it.fileName !in rejectedItemKeys.value }
    val rejectedItems = groupItems.filter { it.fileName in rejectedItemKeys.value }
    LaunchedEffect(current.orderId) { loadApprovalFeedbackItems(backendRepository, current.orderId, approvalFeedbackItems) }
    RegisterContextualActionPanel(contextualActionPanelRegistry, "review-item:$groupKey", 10, "Opisy ${current.orderId}",
        contextualAttachmentActions("review-item:$groupKey", groupItems.flatMap(::reviewAttachmentPaths)) { openServerFile(context, it) } +
            ContextualActionPanelAction("back", "Wróć do kolejki") { selectedReviewItem.value = null })
    val singleDecision: (ReviewItem, Boolean) -> Unit = { item, approve ->
        reviewDecisionState.value = reviewDecisionState.value.copy(saving = true, message = null, error = null)
        if (!approve) rejectedItemKeys.value += item.fileName
        val remainingItems = groupItems.filter { it.fileName != item.fileName }
        appScope.launch(Dispatchers.IO) {
            if (approve) {
                approveSingleReviewItem(backendRepository, localDatabaseRepository, item, currentUser, remainingItems, selectedReviewQueueMode,
                    reviewDecisionState, touchTraceLogger, item.fileName, appScope, syntheticTestMode, formDraftStore, context,
                    serverAccessEnabled, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel,
                    approvalFeedbackItems, selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog, selectedOpenOrderId,
                    selectedOpenOrder, selectedCompletedOrderId, selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress,
                    showBuildingIssueNotes, showAssignOrderDialog, buildingContactsState, buildingIssueNotesState, buildingAssetsState,
                    buildingReviewState, selectedScreen, feedbackChatState)
            } else {
                rejectSingleReviewItem(backendRepository, localDatabaseRepository, item, currentUser, remainingItems, selectedReviewQueueMode,
                    reviewDecisionState, touchTraceLogger, item.fileName, appScope, syntheticTestMode, formDraftStore, context,
                    serverAccessEnabled, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel,
                    approvalFeedbackItems, selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog, selectedOpenOrderId,
                    selectedOpenOrder, selectedCompletedOrderId, selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress,
                    showBuildingIssueNotes, showAssignOrderDialog, buildingContactsState, buildingIssueNotesState, buildingAssetsState,
                    buildingReviewState, selectedScreen, feedbackChatState)
            }
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(CreateOrderButtonRoom), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { selectedReviewItem.value = null }) { Text("Wróć do kolejki") }
            if (canReviewDecision) {
                OutlinedButton(onClick = {
                    appScope.launch(Dispatchers.IO) {
                        deleteReviewItems(groupItems, localDatabaseRepository, reviewItemsViewModel, context, selectedReviewItem)
                    }
                }) { Text("Usuń z kolejki") }
            }
        }
        Text("${current.address} · ${current.orderId}", style = MaterialTheme.typography.titleMedium)
        groupItems.forEach { item ->
            Card(Modifier.fillMaxWidth()) {
                ReviewItemDetailsCard(item, reviewAttachmentPaths(item), canReviewDecision, { openServerFile(context, it) },
                    reviewDecisionState.value, { singleDecision(it, true) }, { singleDecision(it, false) })
            }
        }
        Card(Modifier.fillMaxWidth()) {
            ReviewItemDetailsCardContent(
                item = current,
                decisionState = reviewDecisionState.value,
                canReviewDecision = canReviewDecision,
                approvedItems = approvedItems,
                rejectedItems = rejectedItems,
                rejectedItemKeys = rejectedItemKeys,
                onDecisionCommentChange = {
                    reviewDecisionState.value = reviewDecisionState.value.copy(comment = it)
                    formDraftStore.saveReviewDecision(reviewDecisionState.value)
                },
                onSubmitGroupDecision = { action, approved, rejected ->
                    reviewDecisionState.value = reviewDecisionState.value.copy(saving = true, message = null, error = null)
                    appScope.launch(Dispatchers.IO) {
                        runReviewDecision(currentUser, action, approved, rejected, backendRepository, localDatabaseRepository,
                            selectedReviewQueueMode, reviewDecisionState, touchTraceLogger, current, formDraftStore, appScope,
                            syntheticTestMode, serverAccessEnabled, buildingsViewModel, openOrdersViewModel, completedOrdersViewModel,
                            reviewItemsViewModel, approvalFeedbackItems, selectedBuilding, buildingHistoryFilter,
                            showBuildingPhoneSearchDialog, selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId,
                            selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress, showBuildingIssueNotes,
                            showAssignOrderDialog, buildingContactsState, buildingIssueNotesState, buildingAssetsState,
                            buildingReviewState, selectedScreen, feedbackChatState)
                    }
                },
                onCreateFollowUpOrder = {
                    appScope.launch(Dispatchers.IO) {
                        createFollowUpOrder(localDatabaseRepository, current, currentUser, context, serverAccessEnabled,
                            buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel,
                            approvalFeedbackItems, selectedBuilding, buildingHistoryFilter, showBuildingPhoneSearchDialog,
                            selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId, selectedCompletedOrder, selectedReviewItem,
                            selectedBuildingReviewAddress, showBuildingIssueNotes, showAssignOrderDialog, buildingContactsState,
                            buildingIssueNotesState, buildingAssetsState, buildingReviewState, syntheticTestMode, appScope,
                            selectedScreen, backendRepository, feedbackChatState)
                    }
                },
            )
        }
        if (AccessMatrix.can(currentUser.role, Feature.NEXT_STEP)) {
            NextStepSection(current.orderId, "", "", nextStepSaving.value, onSave = { submission ->
                nextStepSaving.value = true
                appScope.launch {
                    submitNextStep(localDatabaseRepository, current, submission, currentUser, backendRepository,
                        AdminNextStepSource(current.orderId, "", current.address, "", "", "", "", "", "", "", "", ""), context,
                        buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, selectedScreen)
                    nextStepSaving.value = false
                }
            })
        }
        if (approvalFeedbackItems.value.isNotEmpty()) {
            Text("Uwagi do zlecenia", fontWeight = FontWeight.Bold)
            approvalFeedbackItems.value.forEach { note ->
                Card(Modifier.fillMaxWidth()) { with(FeedbackItemCardContent(note) { openServerFile(context, it) }) { invoke() } }
            }
        }
    }
}

/**
 * AI_APPROVALS: the offer and report drafts the server keeps, each with its text to edit, saved as a new version,
 * approved, previewed as PDF and, once approved, sent by mail.
 */
@Composable
internal fun AiApprovalsBody(
    currentUser: DemoUser,
    canUseAiApprovals: Boolean,
    appScope: CoroutineScope,
    backendRepository: BackendRepository,
) {
    val context = LocalContext.current
    val offerAiApprovalState = remember { mutableStateOf(OfferAiApprovalState()) }
    val state = offerAiApprovalState.value
    LaunchedEffect(currentUser.login) {
        reloadOfferAiApprovals(canUseAiApprovals, appScope, offerAiApprovalState, backendRepository, currentUser, true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { reloadOfferAiApprovals(canUseAiApprovals, appScope, offerAiApprovalState, backendRepository, currentUser, true) }) {
            Text("Odśwież")
        }
        if (state.loading) Text("Ładowanie…")
    }
    state.message?.let { Text(it) }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(CreateOrderButtonRoom), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        state.items.forEach { item ->
            Card(Modifier.fillMaxWidth()) { OfferAiDraftCard(item, state.activeItemKey == item.approvalKey) { edit, action ->
                when (action) {
                    "save" -> saveOfferAiDraft(item, edit, appScope, canUseAiApprovals, offerAiApprovalState, backendRepository, currentUser)
                    "approve" -> approveOfferAiDraft(item, edit, appScope, offerAiApprovalState, backendRepository, currentUser)
                    "preview" -> previewOfferAiDraftPdf(item, edit, context, appScope, offerAiApprovalState, backendRepository, currentUser)
                    else -> sendOfferAiDraftMail(item, edit, appScope, offerAiApprovalState, backendRepository, currentUser)
                }
            } }
        }
    }
}

@Composable
private fun OfferAiDraftCard(item: OfferAiDraftItem, busy: Boolean, onAction: (OfferAiDraftEdit, String) -> Unit) {
    val edit = remember(item.approvalKey, item.draftVersion) {
        mutableStateOf(OfferAiDraftEdit(item.recipientEmail, item.subject, item.bodyText, item.offerDocumentText.ifBlank { item.reportDocumentText }))
    }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${item.documentType} · ${item.address.ifBlank { item.orderId }}", fontWeight = FontWeight.Bold)
        Text(listOf(item.lastServerStatus.ifBlank { item.status }, "wersja ${item.draftVersion}", item.lastServerMessage)
            .filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(edit.value.recipientEmail, { edit.value = edit.value.copy(recipientEmail = it) }, Modifier.fillMaxWidth(), label = { Text("Odbiorca") })
        OutlinedTextField(edit.value.subject, { edit.value = edit.value.copy(subject = it) }, Modifier.fillMaxWidth(), label = { Text("Temat") })
        OutlinedTextField(edit.value.bodyText, { edit.value = edit.value.copy(bodyText = it) }, Modifier.fillMaxWidth(), label = { Text("Treść maila") })
        OutlinedTextField(edit.value.documentText, { edit.value = edit.value.copy(documentText = it) }, Modifier.fillMaxWidth(), label = { Text("Dokument") })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(enabled = !busy, onClick = { onAction(edit.value, "save") }) { Text("Zapisz wersję") }
            Button(enabled = !busy, onClick = { onAction(edit.value, "approve") }) { Text("Zatwierdź") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(enabled = !busy, onClick = { onAction(edit.value, "preview") }) { Text("Podgląd PDF") }
            Button(enabled = !busy && item.localApprovalId.isNotBlank(), onClick = { onAction(edit.value, "send") }) { Text("Wyślij") }
        }
    }
}

/**
 * FEEDBACK_CHAT: the notes sent to the bug team, newest first, and a message to send with a screenshot picked from the
 * gallery.
 */
@Composable
internal fun FeedbackChatBody(
    currentUser: DemoUser,
    appScope: CoroutineScope,
    backendRepository: BackendRepository,
    formDraftStore: FormDraftStore,
    feedbackScreenshotLauncher: ManagedActivityResultLauncher<String, Uri?>,
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    val context = LocalContext.current
    val state = feedbackChatState.value
    LaunchedEffect(Unit) {
        if (feedbackChatState.value.inputText.isBlank()) {
            formDraftStore.loadFeedbackChat()?.let { feedbackChatState.value = feedbackChatState.value.copy(inputText = it.inputText) }
        }
        refreshFeedbackChat(appScope, backendRepository, feedbackChatState, fromRefresh = false)
    }
    OutlinedTextField(
        value = state.inputText,
        onValueChange = {
            feedbackChatState.value = feedbackChatState.value.copy(inputText = it)
            formDraftStore.saveFeedbackChat(feedbackChatState.value)
        },
        label = { Text("Wiadomość do bug-zespołu") },
        modifier = Modifier.fillMaxWidth(),
    )
    state.selectedAttachment?.let { Text("Printscreen: ${it.displayName}", style = MaterialTheme.typography.bodySmall) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(enabled = !state.sending && (state.inputText.isNotBlank() || state.selectedAttachment != null), onClick = {
            appScope.launch { sendFeedbackChat(context, backendRepository, currentUser, formDraftStore, feedbackChatState) }
        }) { Text("Wyślij") }
        OutlinedButton(onClick = { feedbackScreenshotLauncher.launch("image/*") }) { Text("Dodaj screenshot") }
        OutlinedButton(onClick = { refreshFeedbackChat(appScope, backendRepository, feedbackChatState, fromRefresh = true) }) { Text("Odśwież") }
    }
    state.message?.let { Text(it) }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The newest message stands first and is shown when it comes.
    val listState = rememberLazyListState()
    LaunchedEffect(state.items.firstOrNull()?.fileName) { listState.scrollToItem(0) }
    LazyColumn(state = listState, contentPadding = CreateOrderButtonRoom, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            count = state.items.size,
            key = FeedbackItemsKeyFunction({ (it as FeedbackItem).fileName }, state.items).let { keyOf -> { index: Int -> keyOf(index) ?: index } },
            contentType = FeedbackItemsContentTypeFunction(FeedbackItemsNullType, state.items),
        ) { index ->
            Card(Modifier.fillMaxWidth()) { with(FeedbackItemCardContent(state.items[index]) { openServerFile(context, it) }) { invoke() } }
        }
    }
}
