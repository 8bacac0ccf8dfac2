package pl.elnelor.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.SelectedReviewAttachment
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

/** What the work on one open order keeps while its details are open: its forms and the dialogs of its actions. */
internal class OpenOrderWorkState {
    val technicianNoteState = mutableStateOf(TechnicianNoteState())
    val tenantApprovalSmsDraft = mutableStateOf<TenantApprovalSmsDraft?>(null)
    val nextStepSaving = mutableStateOf(false)
    val showStandaloneOfferDialog = mutableStateOf(false)
    val standaloneOfferSaving = mutableStateOf(false)
    val standaloneOfferMessage = mutableStateOf<String?>(null)
    val standaloneOfferError = mutableStateOf<String?>(null)
    val correspondenceTarget = mutableStateOf<OrderCorrespondenceTarget?>(null)
    val correspondenceTimelineState = mutableStateOf(OrderCorrespondenceTimelineUiState())
    val showFeedbackDialog = mutableStateOf(false)
    val feedbackState = mutableStateOf(FeedbackNoteState())
    val feedbackContext = mutableStateOf(FeedbackContextState())

    /** The details' "Correspondence": the order's mail timeline, loaded as the dialog opens. */
    fun openCorrespondence(order: OpenOrderItem) {
        correspondenceTarget.value = OrderCorrespondenceTarget(order.systemId.ifBlank { order.id }, order.address)
        correspondenceTimelineState.value = OrderCorrespondenceTimelineUiState()
    }

    /** The details' "Send feedback": a note on this order, its draft kept by FormDraftStore. */
    fun openFeedback(order: OpenOrderItem, formDraftStore: FormDraftStore) {
        feedbackContext.value = FeedbackContextState("Zlecenie ${order.id}: ${order.address}", buildOrderFeedbackContextRef(order.id.ifBlank { order.systemId }))
        feedbackState.value = formDraftStore.loadFeedbackNote() ?: FeedbackNoteState()
        showFeedbackDialog.value = true
    }
}

/** A photo or a video taken by the camera app into the file a CameraOutputTarget names. */
private class CameraCaptureContract(private val action: String) : ActivityResultContract<CameraOutputTarget, Boolean>() {
    override fun createIntent(context: Context, input: CameraOutputTarget): Intent = Intent(action)
        .putExtra(MediaStore.EXTRA_OUTPUT, input.uri)
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
}

/** Starts the recognizer with the prompt; what it heard goes to the callback given last. */
@Composable
internal fun rememberDictation(prompt: String = ""): ((String) -> Unit) -> Unit {
    val target = remember { mutableStateOf<((String) -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(DictationContract) { heard -> heard?.let { target.value?.invoke(it) } }
    return { into -> target.value = into; launcher.launch(prompt) }
}

private fun cameraOutputTarget(context: Context, extension: String): CameraOutputTarget {
    val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "zlecenie-${System.currentTimeMillis()}.$extension")
    return CameraOutputTarget(androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file), file.name)
}

/**
 * The work on an open order in its details list: the next step, the meeting reminder and the
 * technician's protocol (with the tenant SMS) as the toolbar opens them.
 */
@Composable
internal fun LazyItemScope.OpenOrderWork(
    work: OpenOrderWorkState,
    order: OpenOrderItem,
    currentUser: DemoUser,
    showNextStepSection: MutableState<Boolean>,
    showMeetingReminderSection: MutableState<Boolean>,
    showTechnicianFormSection: MutableState<Boolean>,
    appScope: CoroutineScope,
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    formDraftStore: FormDraftStore,
    serverAccessEnabled: Boolean,
    syntheticTestMode: Boolean,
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
) {
    val context = LocalContext.current
    val touchTraceLogger = remember { TouchTraceLogger(context.applicationContext) }
    val note = work.technicianNoteState
    val canEditAssignment = AccessMatrix.can(currentUser.role, Feature.EDIT_ASSIGNMENT)
    val dictate = rememberDictation()
    fun addAttachment(attachment: SelectedReviewAttachment) {
        note.value = note.value.copy(selectedAttachments = note.value.selectedAttachments + attachment)
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { addAttachment(selectedReviewAttachment(context, it)) }
    }
    val cameraTarget = rememberSaveable { mutableStateOf<String?>(null) }
    val cameraDone: (Boolean) -> Unit = { taken ->
        cameraTarget.value?.takeIf { taken }?.let { addAttachment(selectedReviewAttachment(context, Uri.parse(it))) }
    }
    val photoCamera = rememberLauncherForActivityResult(CameraCaptureContract(MediaStore.ACTION_IMAGE_CAPTURE), cameraDone)
    val videoCamera = rememberLauncherForActivityResult(CameraCaptureContract(MediaStore.ACTION_VIDEO_CAPTURE), cameraDone)
    val refreshAfterSave = { openOrdersViewModel.refresh(true, false) }
    // The protocol's draft (one for the app, as FormDraftStore keeps it) comes back into the untouched form of the order it was made for.
    androidx.compose.runtime.LaunchedEffect(order.systemId) {
        if (note.value == TechnicianNoteState()) formDraftStore.loadTechnicianNote(order.systemId)?.let { note.value = it }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showNextStepSection.value && AccessMatrix.can(currentUser.role, Feature.NEXT_STEP)) {
            NextStepSection(order.id, order.requestData.localNumber, order.contactPhone, work.nextStepSaving.value, onSave = { submission ->
                work.nextStepSaving.value = true
                appScope.launch {
                    saveNextStep(localDatabaseRepository, order, submission, currentUser, backendRepository, order.adminNextStepSource(), context,
                        buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, selectedScreen)
                    work.nextStepSaving.value = false
                }
            }, onOpenStandaloneOffer = { work.showStandaloneOfferDialog.value = true })
        }
        if (showMeetingReminderSection.value) {
            MeetingReminderSection(order) { scheduledAt, reminder, triggerAtMillis ->
                appScope.launch {
                    saveMeetingReminder(localDatabaseRepository, order, scheduledAt, reminder, backendRepository, currentUser, triggerAtMillis, context,
                        buildingsViewModel, openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, selectedScreen)
                }
            }
        }
        TechnicianFormItem(
            note.value, canEditAssignment, order,
            reviewItemsViewModel.uiState.collectAsState().value.items.firstOrNull { it.orderId == order.id },
            currentUser.role,
            onNoteChange = { note.value = it; formDraftStore.saveTechnicianNote(order.systemId, it) },
            onDictationRequest = { field -> dictate { heard -> note.value = note.value.with(field, "${note.value.valueOf(field)} $heard".trim()); formDraftStore.saveTechnicianNote(order.systemId, note.value) } },
            onAttachmentsRequest = { picker.launch("*/*") },
            onCameraCaptureRequest = { cameraOutputTarget(context, "jpg").also { cameraTarget.value = it.uri.toString() }.let(photoCamera::launch) },
            onVideoCaptureRequest = { cameraOutputTarget(context, "mp4").also { cameraTarget.value = it.uri.toString() }.let(videoCamera::launch) },
            onUploadFiles = {
                note.value = note.value.copy(saving = true)
                appScope.launch { uploadNoteAttachments(context, backendRepository, order, currentUser, note.value, note) }
            },
            onSaveVisitNote = {
                appScope.launch {
                    saveTechnicianVisitNote(context, backendRepository, localDatabaseRepository, order, currentUser, note)
                    refreshAfterSave()
                }
            },
            onSave = {
                note.value = note.value.copy(saving = true, saveError = null)
                appScope.launch {
                    saveTechnicianNote(note.value, context, backendRepository, order, currentUser, note, canEditAssignment, localDatabaseRepository,
                        canEditAssignment, touchTraceLogger, formDraftStore, appScope, syntheticTestMode, serverAccessEnabled, buildingsViewModel,
                        openOrdersViewModel, completedOrdersViewModel, reviewItemsViewModel, approvalFeedbackItems, selectedBuilding,
                        buildingHistoryFilter, showBuildingPhoneSearchDialog, selectedOpenOrderId, selectedOpenOrder, selectedCompletedOrderId,
                        selectedCompletedOrder, selectedReviewItem, selectedBuildingReviewAddress, showBuildingIssueNotes, showAssignOrderDialog,
                        buildingContactsState, buildingIssueNotesState, buildingAssetsState, buildingReviewState, selectedScreen, feedbackChatState)
                }
            },
            showTechnicianFormSection = showTechnicianFormSection,
        )(this@OpenOrderWork)
        if (showTechnicianFormSection.value) {
            Card { TenantApprovalSmsContent(work.tenantApprovalSmsDraft, order) }
        }
    }
}

/** The dialogs of the work on an open order: the tenant SMS, the standalone offer, the correspondence and the feedback note. */
@Composable
internal fun OpenOrderWorkDialogs(
    work: OpenOrderWorkState,
    order: OpenOrderItem,
    currentUser: DemoUser,
    appScope: CoroutineScope,
    backendRepository: BackendRepository,
    formDraftStore: FormDraftStore,
) {
    val context = LocalContext.current
    val dictate = rememberDictation()
    TenantApprovalSmsDialog(
        work.tenantApprovalSmsDraft,
        onDictationRequest = { field ->
            dictate { heard ->
                work.tenantApprovalSmsDraft.value = work.tenantApprovalSmsDraft.value?.let { draft ->
                    when (field) {
                        TenantApprovalSmsField.WORK_SCOPE -> draft.copy(workScope = "${draft.workScope} $heard".trim())
                        TenantApprovalSmsField.PRELIMINARY_FINDINGS -> draft.copy(preliminaryFindings = "${draft.preliminaryFindings} $heard".trim())
                        TenantApprovalSmsField.COST_ESTIMATE -> draft.copy(costEstimate = "${draft.costEstimate} $heard".trim())
                        TenantApprovalSmsField.COST_BASIS -> draft.copy(costBasis = "${draft.costBasis} $heard".trim())
                        TenantApprovalSmsField.DEVIATIONS -> draft.copy(deviations = "${draft.deviations} $heard".trim())
                        TenantApprovalSmsField.AGREEMENT -> draft.copy(agreement = "${draft.agreement} $heard".trim())
                    }
                }
            }
        },
        onSend = { draft -> appScope.launch { sendTenantApprovalSms(context, backendRepository, currentUser, draft, work.tenantApprovalSmsDraft) } },
    )
    if (work.showStandaloneOfferDialog.value) {
        StandaloneOfferDialog(
            order, work.standaloneOfferSaving.value, work.standaloneOfferMessage.value, work.standaloneOfferError.value,
            onDismiss = { work.showStandaloneOfferDialog.value = false },
        ) { submission ->
            work.standaloneOfferSaving.value = true
            work.standaloneOfferError.value = null
            appScope.launch(Dispatchers.IO) {
                sendStandaloneOffer(backendRepository, order.adminNextStepSource(), submission, currentUser, context, work.standaloneOfferSaving,
                    work.standaloneOfferMessage, work.showStandaloneOfferDialog, work.standaloneOfferError)
            }
        }
    }
    work.correspondenceTarget.value?.let { target ->
        val refresh = { refreshOrderCorrespondence(appScope, work.correspondenceTarget, work.correspondenceTimelineState, backendRepository, currentUser) }
        androidx.compose.runtime.LaunchedEffect(target) { refresh() }
        OrderCorrespondenceTimelineDialog(
            target, work.correspondenceTimelineState.value,
            onDismiss = { work.correspondenceTarget.value = null },
            onRefresh = { refresh() },
            onPreview = { item, content ->
                previewCorrespondencePdf(item, content, context, appScope, work.correspondenceTarget, work.correspondenceTimelineState, backendRepository, currentUser)
            },
            onApprove = { approveCorrespondence(it, appScope, work.correspondenceTarget, work.correspondenceTimelineState, backendRepository, currentUser) },
            onSend = { sendCorrespondenceGuarded(it, appScope, work.correspondenceTarget, work.correspondenceTimelineState, backendRepository, currentUser) },
            onOpenAttachment = { _, attachment -> openCorrespondenceAttachment(context, attachment.openAction.url) },
            onDownloadAttachment = { _, attachment -> openCorrespondenceAttachment(context, attachment.downloadAction.url) },
        )
    }
    if (work.showFeedbackDialog.value) {
        FeedbackNoteDialog(
            work.feedbackState, work.feedbackContext.value,
            onDismiss = { formDraftStore.saveFeedbackNote(work.feedbackState.value); work.showFeedbackDialog.value = false },
        ) { snapshot ->
            work.feedbackState.value = snapshot.copy(saving = true, error = null)
            appScope.launch(Dispatchers.IO) {
                feedbackSaveCoroutine(backendRepository, currentUser, snapshot, work.feedbackContext, formDraftStore, context,
                    work.showFeedbackDialog, work.feedbackState)
            }
        }
    }
}

/** An attachment of a mail, opened from the address the server's action gives. */
private fun openCorrespondenceAttachment(context: Context, url: String) {
    if (url.isNotBlank()) openServerFile(context, url)
}
