package pl.elnelor.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.AiDocumentApprovalPayload
import pl.elnelor.mobile.data.AiDocumentApprovalResponse
import pl.elnelor.mobile.data.AiDraftSavePayload
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.FeedbackItem
import pl.elnelor.mobile.data.FeedbackNotePayload
import pl.elnelor.mobile.data.MailCommandRequest
import pl.elnelor.mobile.data.MailCommandResponse
import pl.elnelor.mobile.data.OfferAiDraftItem
import pl.elnelor.mobile.data.OfferAiDraftResponse
import pl.elnelor.mobile.data.ReviewAction
import pl.elnelor.mobile.data.ReviewActionPayload
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

// The callees of the review queue, the AI approvals and the bug-team chat, and the actions their screens' buttons
// start.

/**
 * Writes one review decision: first to the order in SQLite, whose checks (what a final approval needs, the invoice)
 * run before anything is written, then to the server's queue. The action is the server's label: "approve" (final),
 * "approve_partial", "reject" or "question". queueMode names the queue the item was decided in; neither call takes it.
 */
internal fun persistReviewDecision(
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    review: ReviewItem,
    action: String,
    queueMode: ReviewQueueMode,
    actorDisplayName: String,
    actorRole: String,
    decisionComment: String,
) {
    val reviewAction = when (action) {
        "approve" -> ReviewAction.APPROVE_FINAL
        "approve_partial" -> ReviewAction.APPROVE_PARTIAL
        "question" -> ReviewAction.QUESTION
        else -> ReviewAction.REJECT
    }
    localDatabaseRepository.applyReviewDecision(review.orderId, reviewAction, actorDisplayName, actorRole, decisionComment)
    backendRepository.submitReviewAction(ReviewActionPayload(review.fileName, action, actorDisplayName, actorRole, decisionComment))
}

/** The name of a review attachment: the last part of its path or link. */
@Composable
internal fun ReviewAttachmentLabel(attachmentPath: String) {
    Text(attachmentPath.substringAfterLast('/').substringAfterLast('=').ifBlank { attachmentPath })
}

/** The files of a review item: the links that its photo note lists, one "name: link" a line. */
internal fun reviewAttachmentPaths(item: ReviewItem): List<String> =
    item.photosInfo.lines().map { it.substringAfterLast(": ").trim() }.filter { it.contains('/') }

/** Opens a file the server serves, given by its path on the server or a full link. */
internal fun openServerFile(context: Context, path: String) {
    val link = if (path.startsWith("http")) path else BuildConfig.BASE_URL.trimEnd('/') + "/" + path.trimStart('/')
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The notes that were written about an order (its feedback context), for the review of that order. */
internal suspend fun loadApprovalFeedbackItems(
    backendRepository: BackendRepository,
    orderId: String,
    approvalFeedbackItems: MutableState<List<FeedbackItem>>,
) {
    runCatching { withContext(Dispatchers.IO) { backendRepository.getFeedbackItems() } }
        .onSuccess { items -> showApprovalFeedbackItems(items.filter { it.contextRef == buildOrderFeedbackContextRef(orderId) }, approvalFeedbackItems) }
        .onFailure { approvalFeedbackItems.value = emptyList() }
}

/** Replaces the draft with that approval key by what transform makes of it. */
internal fun updateOfferAiApprovalItem(
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
    approvalKey: String,
    transform: (OfferAiDraftItem) -> OfferAiDraftItem,
) {
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        items = offerAiApprovalState.value.items.map { if (it.approvalKey == approvalKey) transform(it) else it },
    )
}

internal fun buildAiDraftSaveServerMessage(response: OfferAiDraftResponse): String =
    listOf(response.status, response.documentType, response.draftId, response.updatedAt)
        .map(String::trim).filter(String::isNotBlank).joinToString(" • ")

internal fun buildAiApprovalServerMessage(response: AiDocumentApprovalResponse): String =
    listOf(response.status, response.approvalId, response.approvedBy, response.approvedAt)
        .map(String::trim).filter(String::isNotBlank).joinToString(" • ")

internal fun MailCommandResponse.buildClosingReportPreviewServerMessage(): String =
    listOf(status, attachmentFileName, error).map(String::trim).filter(String::isNotBlank).joinToString(" • ")

/** A draft's text as the admin edits it before saving, approving, previewing or sending it. */
internal data class OfferAiDraftEdit(val recipientEmail: String, val subject: String, val bodyText: String, val documentText: String)

private fun OfferAiDraftItem.isReport() = documentType.contains("REPORT", ignoreCase = true)

/** Saves the edited draft as its new version; the list is loaded again. */
internal fun saveOfferAiDraft(
    item: OfferAiDraftItem, edit: OfferAiDraftEdit, scope: CoroutineScope, canUseAiApprovals: Boolean,
    offerAiApprovalState: MutableState<OfferAiApprovalState>, backendRepository: BackendRepository, currentUser: DemoUser,
) = scope.launch {
    offerAiApprovalState.value = offerAiApprovalState.value.copy(activeItemKey = item.approvalKey, message = null, error = null)
    runCatching {
        withContext(Dispatchers.IO) {
            backendRepository.saveAiDraft(
                AiDraftSavePayload(
                    currentUser.login, currentUser.role.name, item.approvalKey, item.orderId, item.documentType, item.senderAccountKey,
                    item.senderLabel, item.recipientName, edit.recipientEmail, item.address, edit.subject, edit.bodyText,
                    offerDocumentText = if (item.isReport()) "" else edit.documentText,
                    reportDocumentText = if (item.isReport()) edit.documentText else "",
                    offerDataJson = item.offerDataJson, reportDataJson = item.reportDataJson, sourceTab = "AI_APPROVALS",
                )
            )
        }
    }.onSuccess { saveClosingReportDraftSuccess(it, canUseAiApprovals, scope, offerAiApprovalState, backendRepository, currentUser) }
        .onFailure { saveClosingReportDraftFailure(it, offerAiApprovalState) }
}

/** Approves the draft as edited; the server answers with the approval and the hash of what it approved. */
internal fun approveOfferAiDraft(
    item: OfferAiDraftItem, edit: OfferAiDraftEdit, scope: CoroutineScope,
    offerAiApprovalState: MutableState<OfferAiApprovalState>, backendRepository: BackendRepository, currentUser: DemoUser,
) = scope.launch {
    offerAiApprovalState.value = offerAiApprovalState.value.copy(activeItemKey = item.approvalKey, message = null, error = null)
    runCatching {
        withContext(Dispatchers.IO) {
            backendRepository.approveAiDocument(
                AiDocumentApprovalPayload(
                    currentUser.login, currentUser.role.name, item.approvalKey, item.orderId, item.documentType, item.recipientName,
                    edit.recipientEmail, edit.subject, edit.bodyText,
                    offerDocumentText = if (item.isReport()) "" else edit.documentText,
                    reportDocumentText = if (item.isReport()) edit.documentText else "",
                    offerDataJson = item.offerDataJson, reportDataJson = item.reportDataJson, buildingAddress = item.address,
                    documentHash = item.documentHash,
                )
            )
        }
    }.onSuccess { approveClosingReportDraftSuccess(item.approvalKey, it, edit.recipientEmail, currentUser, offerAiApprovalState) }
        .onFailure { approveClosingReportDraftFailure(it, offerAiApprovalState) }
}

private fun offerAiMailRequest(item: OfferAiDraftItem, edit: OfferAiDraftEdit, currentUser: DemoUser, previewOnly: Boolean) = MailCommandRequest(
    requesterLogin = currentUser.login,
    requesterRole = currentUser.role.name,
    recipientEmail = edit.recipientEmail,
    recipientName = item.recipientName,
    subject = edit.subject,
    bodyText = edit.bodyText,
    orderId = item.orderId,
    documentType = item.documentType,
    senderAccountKey = item.senderAccountKey,
    offerDataJson = item.offerDataJson,
    offerDocumentText = if (item.isReport()) "" else edit.documentText,
    reportDocumentText = if (item.isReport()) edit.documentText else "",
    reportDataJson = item.reportDataJson,
    approvalId = if (previewOnly) "" else item.localApprovalId,
    documentHash = if (previewOnly) "" else item.documentHash,
    sendIdempotencyKey = if (previewOnly) "" else item.localSendIdempotencyKey.ifBlank { "send:${item.localApprovalId}:${item.documentHash}" },
    previewOnly = previewOnly,
)

/** Asks the server for the PDF of the draft as edited, checks the download against the answer and opens it. */
internal fun previewOfferAiDraftPdf(
    item: OfferAiDraftItem, edit: OfferAiDraftEdit, context: Context, scope: CoroutineScope,
    offerAiApprovalState: MutableState<OfferAiApprovalState>, backendRepository: BackendRepository, currentUser: DemoUser,
) = scope.launch {
    offerAiApprovalState.value = offerAiApprovalState.value.copy(activeItemKey = item.approvalKey, message = null, error = null)
    runCatching {
        withContext(Dispatchers.IO) {
            val response = backendRepository.sendMailCommandDetailed(offerAiMailRequest(item, edit, currentUser, previewOnly = true))
            val pdf = backendRepository.downloadGuardedPdfPreview(
                response.previewUrl, currentUser.login, currentUser.role.name, response.attachmentSha256, response.sizeBytes,
            )
            response to pdf
        }
    }.onSuccess { (response, pdf) ->
        previewClosingReportPdf(item.approvalKey, response, offerAiApprovalState)
        openVerifiedCorrespondencePdf(context, pdf.fileName, pdf.bytes)
    }.onFailure { previewClosingReportPdfFailure(it, offerAiApprovalState) }
}

/** Sends the approved draft with its approval id and hash, so the server refuses a text changed since the approval. */
internal fun sendOfferAiDraftMail(
    item: OfferAiDraftItem, edit: OfferAiDraftEdit, scope: CoroutineScope,
    offerAiApprovalState: MutableState<OfferAiApprovalState>, backendRepository: BackendRepository, currentUser: DemoUser,
) = scope.launch {
    offerAiApprovalState.value = offerAiApprovalState.value.copy(activeItemKey = item.approvalKey, message = null, error = null)
    runCatching {
        withContext(Dispatchers.IO) { backendRepository.sendMailCommandDetailed(offerAiMailRequest(item, edit, currentUser, previewOnly = false)) }
    }.onSuccess { sendClosingReportMailSuccess(item.approvalKey, it, edit.recipientEmail, offerAiApprovalState) }
        .onFailure { sendClosingReportMailFailure(it, offerAiApprovalState) }
}

/** Loads the chat; fromRefresh marks the "Odśwież" button, which leaves an earlier error shown until it is replaced. */
internal fun refreshFeedbackChat(
    scope: CoroutineScope,
    backendRepository: BackendRepository,
    feedbackChatState: MutableState<FeedbackChatState>,
    fromRefresh: Boolean,
) = scope.launch {
    feedbackChatState.value = feedbackChatState.value.copy(loading = true)
    runCatching { withContext(Dispatchers.IO) { backendRepository.getFeedbackItems() } }
        .onSuccess { if (fromRefresh) refreshFeedbackSorted(it, feedbackChatState) else showFeedbackChatItems(it, feedbackChatState) }
        .onFailure { if (fromRefresh) refreshFeedbackFailure(it, feedbackChatState) else showFeedbackChatItemsError(it, feedbackChatState) }
}

/** Sends the typed message with the picked screenshot, if any, then shows the chat as the server has it. */
internal suspend fun sendFeedbackChat(
    context: Context,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    formDraftStore: FormDraftStore,
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    val snapshot = feedbackChatState.value
    feedbackChatState.value = snapshot.copy(sending = true, message = null, error = null)
    runCatching {
        withContext(Dispatchers.IO) {
            val attachment = snapshot.selectedAttachment
            val bytes = attachment?.let { context.contentResolver.openInputStream(it.uri)?.use { stream -> stream.readBytes() } }
            backendRepository.saveFeedbackNote(
                FeedbackNotePayload(
                    submittedBy = currentUser.displayName,
                    submittedRole = currentUser.role.name,
                    contextLabel = snapshot.contextLabel,
                    contextRef = snapshot.contextRef,
                    noteText = snapshot.inputText.trim(),
                    appVersion = BuildConfig.APP_VERSION_NAME,
                    attachmentName = attachment?.displayName.orEmpty(),
                    attachmentMimeType = attachment?.mimeType.orEmpty(),
                    attachmentBase64 = bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }.orEmpty(),
                )
            )
            backendRepository.getFeedbackItems()
        }
    }.onSuccess { sendFeedbackChatSuccess(formDraftStore, it, feedbackChatState) }
        .onFailure { sendFeedbackChatError(it, feedbackChatState) }
}

/**
 * The screenshot picked through feedbackScreenshotLauncher joins the chat's message; when the pick came from the menu's
 * "Dodaj screenshot z galerii (upload)", the message goes out with it at once.
 */
internal fun onFeedbackScreenshotPicked(
    uri: Uri?,
    context: Context,
    appScope: CoroutineScope,
    backendRepository: BackendRepository,
    currentUser: DemoUser?,
    formDraftStore: FormDraftStore,
    autoSendFeedbackScreenshotAfterPick: MutableState<Boolean>,
    feedbackChatState: MutableState<FeedbackChatState>,
) {
    val autoSend = autoSendFeedbackScreenshotAfterPick.value
    autoSendFeedbackScreenshotAfterPick.value = false
    if (uri == null) return
    feedbackChatState.value = feedbackChatState.value.copy(selectedAttachment = selectedReviewAttachment(context, uri), error = null)
    if (autoSend && currentUser != null) {
        appScope.launch { sendFeedbackChat(context, backendRepository, currentUser, formDraftStore, feedbackChatState) }
    }
}
