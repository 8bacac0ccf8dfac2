/*
 * Shows an order's mail history in a dialog and, over it, a second dialog with one mail's
 * read-only subject, body, document, metadata and attachments. The timeline keeps the picked mail
 * in local state, and each recomposition looks it up again in the current items by type, approval
 * key and version, so the detail view follows reloads. Preview, approve, send and attachment
 * buttons are shown or enabled by the public predicate functions, which combine the server's
 * detail availability, status strings and per-action allowed flags. Every action goes to the
 * caller through callbacks, and the busy key disables the buttons of the one matching item.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.OrderCorrespondenceAttachment
import pl.elnelor.mobile.data.OrderCorrespondenceTimelineItem

@Composable
internal fun OrderCorrespondenceTimelineDialog(
    target: OrderCorrespondenceTarget,
    state: OrderCorrespondenceTimelineUiState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onPreview: (OrderCorrespondenceTimelineItem, OrderCorrespondenceDraftContent) -> Unit,
    onApprove: (OrderCorrespondenceTimelineItem) -> Unit,
    onSend: (OrderCorrespondenceTimelineItem) -> Unit,
    onOpenAttachment: (OrderCorrespondenceTimelineItem, OrderCorrespondenceAttachment) -> Unit,
    onDownloadAttachment: (OrderCorrespondenceTimelineItem, OrderCorrespondenceAttachment) -> Unit
) {
    // Remembered per target.orderId, so opening the dialog for another order starts with no mail
    // selected.
    var selectedMail by remember(target.orderId) { mutableStateOf<OrderCorrespondenceTimelineItem?>(null) }
    // Refresh is disabled while loading, so a second reload cannot be started from here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onRefresh, enabled = !state.loading) { Text("Odśwież") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Zamknij") }
        },
        title = { Text("Historia maili: ${target.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The order of the branches matters: loading hides an error, and an error hides
                // the empty message, so a stale error is not shown during a reload.
                when {
                    state.loading -> CircularProgressIndicator()
                    // Retry calls the same onRefresh as the confirm button.
                    state.error.isNotBlank() -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(state.error, color = MaterialTheme.colorScheme.error)
                        OutlinedButton(onClick = onRefresh) { Text("Spróbuj ponownie") }
                    }
                    state.items.isEmpty() -> Text("Brak historii maili dla tego zlecenia.")
                    else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // LazyColumn needs each key to be unique, so items are keyed with
                        // correspondenceTimelineItemKey, which also includes approvalId. Busy
                        // matching uses the same key.
                        items(
                            items = state.items,
                            key = { correspondenceTimelineItemKey(it) }
                        ) { item ->
                            OrderCorrespondenceTimelineRow(
                                item = item,
                                busyItem = state.busyItemKey == correspondenceTimelineItemKey(item),
                                onOpenDetails = { selectedMail = item }
                            )
                        }
                    }
                }
                // The preview status shows below whichever of the four states is active, including
                // the spinner.
                if (state.previewStatus.isNotBlank()) {
                    Text(state.previewStatus, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
    // The detail dialog opens on top of the timeline. Closing it only clears the selection and
    // leaves the timeline open. The mail is taken again from the reloaded timeline (same type,
    // approval key and version), so its state and buttons follow an approval or a send.
    selectedMail?.let { selected ->
        state.items.firstOrNull { it.type == selected.type && it.approvalKey == selected.approvalKey && it.version == selected.version } ?: selected
    }?.let { mail ->
        OpenMailDetailDialog(
            item = mail,
            busy = state.busyItemKey == correspondenceTimelineItemKey(mail),
            onDismiss = { selectedMail = null },
            onPreview = { onPreview(mail, it) },
            onApprove = { onApprove(mail) },
            onSend = { onSend(mail) },
            onOpenAttachment = { onOpenAttachment(mail, it) },
            onDownloadAttachment = { onDownloadAttachment(mail, it) }
        )
    }
}

/**
 * Shows one mail with action buttons, all disabled while busy. Subject, body and document are
 * remembered under itemKey, so they are read again only when that key changes, not on every new
 * item value.
 */
@Composable
private fun OpenMailDetailDialog(
    item: OrderCorrespondenceTimelineItem,
    busy: Boolean,
    onDismiss: () -> Unit,
    onPreview: (OrderCorrespondenceDraftContent) -> Unit,
    onApprove: () -> Unit,
    onSend: () -> Unit,
    onOpenAttachment: (OrderCorrespondenceAttachment) -> Unit,
    onDownloadAttachment: (OrderCorrespondenceAttachment) -> Unit
) {
    val openedItem = item
    val mailSubject by remember(itemKey(openedItem)) {
        mutableStateOf(openedItem.subject)
    }
    val mailBody by remember(itemKey(openedItem)) {
        // A blank body, including one that is only whitespace, falls back to the shorter preview
        // text.
        mutableStateOf(openedItem.bodyText.ifBlank { openedItem.bodyPreview })
    }
    val mailDocument by remember(itemKey(openedItem)) {
        mutableStateOf(openedItem.documentPreviewText)
    }
    // Sent or deduplicated mails are treated as immutable as well
    val immutableSentItem = openedItem.immutableSent || openedItem.status == "SENT" || openedItem.status == "DEDUPED"
    // The preview payload uses the same remembered texts the fields show, plus reportDataJson from
    // the current item.
    val previewSavedContent = OrderCorrespondenceDraftContent(
        subject = mailSubject,
        bodyText = mailBody,
        documentText = mailDocument,
        reportDataJson = openedItem.reportDataJson
    )
    // When true, the three text fields are replaced by a recovery notice, and the attachment
    // buttons are disabled.
    val metadataOnlyUnavailable = correspondenceDetailUnavailable(item)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Preview does not check status, so it can appear for sent mails as long as
                // details exist and the server allows it.
                if (correspondencePreviewAllowed(item)) {
                    OutlinedButton(onClick = { onPreview(previewSavedContent) }, enabled = !busy) {
                        Text("Podglad / Pobierz finalny PDF")
                    }
                }
                if (correspondenceApprovalAllowed(item)) {
                    OutlinedButton(onClick = onApprove, enabled = !busy) { Text("Zatwierdź") }
                }
                // If sending is not allowed but the status is APPROVED_NOT_SENT, the reason is
                // shown instead. For example, with manualSendAllowed false, sendAction allowed and
                // no error, the text says manual sending is not allowed now. For other statuses
                // nothing is shown.
                if (correspondenceSendAllowed(item)) {
                    OutlinedButton(onClick = onSend, enabled = !busy) { Text("Wyślij") }
                } else if (item.status == "APPROVED_NOT_SENT") {
                    Text(correspondenceSendUnavailableReason(item), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Zamknij") }
        },
        title = {},
        text = {
            LazyColumn(
                modifier = Modifier
                    .heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The header (subject and status line) is always the first entry.
                item { OrderCorrespondenceTimelineHeader(item) }
                // Covers the MISSING_DATA and METADATA_ONLY detail states.
                if (metadataOnlyUnavailable) {
                    item {
                        CorrespondenceUnavailableNotice(item)
                    }
                } else {
                    item {
                        MailSubjectField(subject = mailSubject)
                    }
                    item {
                        MailBodyField(body = mailBody)
                    }
                    item {
                        MailDocumentField(document = mailDocument)
                    }
                }
                // The archive note depends only on the sent flags and status, so it can appear
                // together with the unavailable notice.
                if (immutableSentItem) {
                    item {
                        Text(
                            "Wys\u0142ane wiadomo\u015bci s\u0105 tylko archiwizowane.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Only non-blank metadata lines are listed.
                item { MailDetailMetadata(item) }
                // LazyColumn keys must be unique within the list. This relies on attachment ids
                // differing, or on names differing where the id is blank.
                items(
                    items = openedItem.attachments,
                    key = { attachment -> attachment.attachmentId.ifBlank { attachment.name } }
                ) { attachment ->
                    MailAttachmentRow(
                        item = item,
                        attachment = attachment,
                        busy = busy,
                        onOpenAttachment = onOpenAttachment,
                        onDownloadAttachment = onDownloadAttachment
                    )
                }
            }
        }
    )
}

/**
 * Joins four fields with ':'. For example, type OFFER, approvalKey A1, version 2 and approvalId 7
 * give "OFFER:A1:2:7". This key is used both for list keys and for matching busyItemKey.
 */
fun correspondenceTimelineItemKey(item: OrderCorrespondenceTimelineItem): String =
    "${item.type}:${item.approvalKey}:${item.version}:${item.approvalId}"

/**
 * Adds mailLogId and detailAvailability, so the detail texts are re-read when, for example, a mail
 * moves from METADATA_ONLY to full detail.
 */
private fun itemKey(item: OrderCorrespondenceTimelineItem): String =
    "${correspondenceTimelineItemKey(item)}:${item.mailLogId}:${item.detailAvailability}"

/**
 * Any other value, including blank, counts as details being available.
 */
fun correspondenceDetailUnavailable(item: OrderCorrespondenceTimelineItem): Boolean =
    item.detailAvailability == "MISSING_DATA" || item.detailAvailability == "METADATA_ONLY"

/**
 * Any availability other than the two listed, including blank, counts as available.
 */
fun correspondenceAttachmentAvailable(attachment: OrderCorrespondenceAttachment): Boolean =
    attachment.availability !in setOf("LEGACY_MISSING", "METADATA_ONLY")

/**
 * All four conditions must hold, and the status must be exactly NEEDS_APPROVAL.
 */
fun correspondenceApprovalAllowed(item: OrderCorrespondenceTimelineItem): Boolean =
    !correspondenceDetailUnavailable(item) &&
        !item.immutableSent &&
        item.status == "NEEDS_APPROVAL" &&
        item.approveAction.allowed

/**
 * Needs available details, the PDF flag and the server's preview action.
 */
fun correspondencePreviewAllowed(item: OrderCorrespondenceTimelineItem): Boolean =
    !correspondenceDetailUnavailable(item) &&
        item.previewPdfAvailable &&
        item.previewAction.allowed

/**
 * Five conditions must hold, and the status must be exactly APPROVED_NOT_SENT.
 */
fun correspondenceSendAllowed(item: OrderCorrespondenceTimelineItem): Boolean =
    !correspondenceDetailUnavailable(item) &&
        !item.immutableSent &&
        item.status == "APPROVED_NOT_SENT" &&
        item.manualSendAllowed &&
        item.sendAction.allowed

/**
 * Maps the server's recovery code to a message. Unknown or blank codes get the generic text.
 */
fun correspondenceRecoveryMessage(item: OrderCorrespondenceTimelineItem): String =
    when (item.detailRecoveryCode) {
        "ORIGINAL_MAIL_NOT_IMPORTED" ->
            "Zaimportowano tylko metadane. Oryginalna treść wiadomości nie została zapisana w historii."
        "LEGACY_FIELDS_ABSENT_RECREATE_OR_REVIEW_REQUIRED" ->
            "Stary szkic nie zawiera wymaganych pól. Utwórz ponownie szkic albo skieruj go do review; aplikacja nie odtwarza treści automatycznie."
        else -> "Serwer nie udostępnił pełnych danych tego wpisu."
    }

/**
 * The first matching case wins, in this order: missing details, sent or immutable, server error,
 * action not offered, manual send refused, status, then a generic fallback. The dialog calls this
 * only for APPROVED_NOT_SENT, so from there the status branch is never reached.
 */
fun correspondenceSendUnavailableReason(item: OrderCorrespondenceTimelineItem): String =
    when {
        correspondenceDetailUnavailable(item) -> correspondenceRecoveryMessage(item)
        item.immutableSent || item.status == "SENT" || item.status == "DEDUPED" ->
            "Wysłana korespondencja jest niezmienna."
        item.error.isNotBlank() -> "Serwer zgłosił: ${item.error}"
        !item.sendAction.allowed -> "Serwer nie udostępnia akcji Wyślij dla tego wpisu."
        !item.manualSendAllowed -> "Serwer nie zezwala teraz na ręczną wysyłkę."
        item.status != "APPROVED_NOT_SENT" ->
            "Serwer wskazuje stan: ${item.status.ifBlank { "nieznany" }}."
        else -> "Wysyłka chwilowo niedostępna."
    }

// The rows and fields of the timeline and of one mail, as the dialogs above place them.

@Composable
private fun OrderCorrespondenceTimelineRow(item: OrderCorrespondenceTimelineItem, busyItem: Boolean, onOpenDetails: () -> Unit) {
    // The whole card is the click target that selects the mail for the detail dialog.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenDetails)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OrderCorrespondenceTimelineHeader(item)
            // Prefers the short preview and falls back to the full body, clipped to two lines.
            Text(item.bodyPreview.ifBlank { item.bodyText }, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            // The spinner shows inside the row whose key equals busyItemKey.
            if (busyItem) CircularProgressIndicator()
        }
    }
}

@Composable
private fun OrderCorrespondenceTimelineHeader(item: OrderCorrespondenceTimelineItem) {
    // Falls back to the mail type when the subject is blank.
    Text(item.subject.ifBlank { item.type }, fontWeight = FontWeight.Bold)
    // Uses the recipient name, or else the recipients joined with ", ".
    Text("${item.status} • ${item.recipientName.ifBlank { item.recipients.joinToString() }}", style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun CorrespondenceUnavailableNotice(item: OrderCorrespondenceTimelineItem) {
    Text(correspondenceRecoveryMessage(item), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun MailSubjectField(subject: String) = MailTextField("Temat", subject)

@Composable
private fun MailBodyField(body: String) = MailTextField("Treść", body)

@Composable
private fun MailDocumentField(document: String) = MailTextField("Dokument", document)

/**
 * onValueChange ignores input and readOnly is set, so the text cannot be edited.
 */
@Composable
private fun MailTextField(label: String, value: String) {
    OutlinedTextField(value = value, onValueChange = {}, readOnly = true, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun MailDetailMetadata(item: OrderCorrespondenceTimelineItem) {
    // Builds label and value pairs and drops blank values. The approved and sent entries join
    // person and time with a space, skipping blanks: approvedBy "X" with a blank approvedAt gives
    // "X", and both blank drops the line.
    val lines = listOf(
        "Do" to item.recipients.joinToString(), "Nadawca" to item.senderLabel, "Wersja" to item.version,
        "Zatwierdził" to listOf(item.approvedBy, item.approvedAt).filter(String::isNotBlank).joinToString(" "),
        "Wysłał" to listOf(item.sentBy, item.sentAt).filter(String::isNotBlank).joinToString(" "), "Błąd" to item.error,
    ).filter { it.second.isNotBlank() }
    // All lines go into one Text, each as "label: value", separated by newlines.
    Text(lines.joinToString("\n") { "${it.first}: ${it.second}" }, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun MailAttachmentRow(
    item: OrderCorrespondenceTimelineItem,
    attachment: OrderCorrespondenceAttachment,
    busy: Boolean,
    onOpenAttachment: (OrderCorrespondenceAttachment) -> Unit,
    onDownloadAttachment: (OrderCorrespondenceAttachment) -> Unit
) {
    // The buttons appear whenever the server offers the action, but they stay disabled if the
    // attachment or the mail's details are unavailable, or while busy.
    val available = correspondenceAttachmentAvailable(attachment) && !correspondenceDetailUnavailable(item)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Falls back to the attachment id when the name is blank. The weight pushes the buttons to
        // the end of the row.
        Text(attachment.name.ifBlank { attachment.attachmentId }, modifier = Modifier.weight(1f))
        if (attachment.openAction.allowed) {
            TextButton(onClick = { onOpenAttachment(attachment) }, enabled = available && !busy) { Text("Otwórz") }
        }
        if (attachment.downloadAction.allowed) {
            TextButton(onClick = { onDownloadAttachment(attachment) }, enabled = available && !busy) { Text("Pobierz") }
        }
    }
}
