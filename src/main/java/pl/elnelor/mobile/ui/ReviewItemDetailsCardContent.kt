/*
 * Renders two Compose card bodies for a review screen. The first shows one submitted item's
 * details, its attachment links and per-item approve and reject chips. The second holds the group
 * decision comment, the action buttons and the status text. Both read the same
 * ReviewDecisionState, and every chip and button except the attachment links is disabled while its
 * saving flag is true, so a pending save blocks further decisions. Comment text, selections and
 * results all come from the caller and return through callbacks, except the rejected-keys set,
 * which the second function writes directly.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.ReviewAction
import pl.elnelor.mobile.data.ReviewItem

/** Card body with the details of one grouped review item, its attachments and the per-item decision chips. */
@Composable
internal fun ReviewItemDetailsCard(
    groupedItem: ReviewItem,
    groupedAttachmentPaths: List<String>,
    canReviewDecision: Boolean,
    onOpenAttachment: (String) -> Unit,
    decisionState: ReviewDecisionState,
    onApproveSingleItem: (ReviewItem) -> Unit,
    onRejectSingleItem: (ReviewItem) -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank submitter falls back to a fixed placeholder, so the bold header line is never
        // empty.
        Text(groupedItem.submittedBy.ifBlank { "Nieustalony użytkownik" }, fontWeight = FontWeight.Bold)
        // Optional fields are shown only when they carry text
        groupedItem.submittedRole.takeIf { it.isNotBlank() }?.let { Text("Rola: $it") }
        groupedItem.savedAt.takeIf { it.isNotBlank() }?.let { Text("Data: $it") }
        groupedItem.workingTime.takeIf { it.isNotBlank() }?.let { Text("Czas: $it") }
        groupedItem.material.takeIf { it.isNotBlank() }?.let { Text("Materiał: $it") }
        groupedItem.findings.takeIf { it.isNotBlank() }?.let { Text("Ustalenia: $it") }
        groupedItem.workDone.takeIf { it.isNotBlank() }?.let { Text("Co zrobiono: $it") }
        groupedItem.cashCollected.takeIf { it.isNotBlank() }?.let { Text("Pobrano gotówkę: $it") }
        groupedItem.invoiceData.takeIf { it.isNotBlank() }?.let { Text("Dane do FV: $it") }
        // The attachment section appears only when at least one path is given, and the header
        // shows the list size: three paths render as (3).
        if (groupedAttachmentPaths.isNotEmpty()) {
            Text("Zdjęcia / pliki (${groupedAttachmentPaths.size})", fontWeight = FontWeight.Bold)
            Text("Zdjęcia są archiwizowane niezależnie od decyzji o opisie.", style = MaterialTheme.typography.bodySmall)
            // Each path gets its own link. Its click lambda is remembered, keyed on both the
            // callback and the path, so recompositions reuse it until either one changes.
            groupedAttachmentPaths.forEach { attachmentPath ->
                TextButton(onClick = remember(onOpenAttachment, attachmentPath) { { onOpenAttachment(attachmentPath) } }) { ReviewAttachmentLabel(attachmentPath) }
            }
        }
        // The decision chips exist only when the caller allows reviewing. Otherwise the card
        // offers nothing but the attachment links.
        if (canReviewDecision) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each chip passes the whole grouped item to its callback. The selected flags are
                // constants and are not derived from any state.
                FilterChip(selected = true, enabled = !decisionState.saving, onClick = remember(onApproveSingleItem, groupedItem) { { onApproveSingleItem(groupedItem) } }, label = { Text("Akceptuj") })
                FilterChip(selected = false, enabled = !decisionState.saving, onClick = remember(onRejectSingleItem, groupedItem) { { onRejectSingleItem(groupedItem) } }, label = { Text("Odrzuć") })
            }
        }
    }
}

/**
 * As an extension on ColumnScope, this can only be called from inside a Column's content. It still
 * lays out its own padded Column within that scope.
 */
@Composable
internal fun ColumnScope.ReviewItemDetailsCardContent(
    item: ReviewItem,
    decisionState: ReviewDecisionState,
    canReviewDecision: Boolean,
    approvedItems: List<ReviewItem>,
    rejectedItems: List<ReviewItem>,
    rejectedItemKeys: MutableState<Set<String>>,
    onDecisionCommentChange: (String) -> Unit,
    onSubmitGroupDecision: (ReviewAction, List<ReviewItem>, List<ReviewItem>) -> Unit,
    onCreateFollowUpOrder: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Decyzja administratora", fontWeight = FontWeight.Bold)
        // The field is fully controlled. It shows decisionState.comment and sends each edit to
        // onDecisionCommentChange, so the text changes only after the caller updates the state.
        OutlinedTextField(
            value = decisionState.comment,
            onValueChange = onDecisionCommentChange,
            label = { Text("Komentarz do decyzji") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The four group-decision buttons are rendered only when canReviewDecision is true.
        if (canReviewDecision) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Partial and final approval both require at least one approved item. With an
                // empty approved list, both stay disabled.
                Button(
                    enabled = !decisionState.saving && approvedItems.isNotEmpty(),
                    onClick = { onSubmitGroupDecision(ReviewAction.APPROVE_PARTIAL, approvedItems, rejectedItems) },
                ) { Text("Zatwierdź zaznaczone") }
                Button(
                    enabled = !decisionState.saving && approvedItems.isNotEmpty(),
                    onClick = { onSubmitGroupDecision(ReviewAction.APPROVE_FINAL, approvedItems, rejectedItems) },
                ) { Text("Zatwierdź całość") }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // REJECT is enabled even when no items are approved. Only a pending save disables
                // it.
                Button(
                    enabled = !decisionState.saving,
                    onClick = { onSubmitGroupDecision(ReviewAction.REJECT, approvedItems, rejectedItems) },
                ) { Text("Zapytaj o odrzucone") }
                Button(
                    enabled = !decisionState.saving && approvedItems.isNotEmpty(),
                    onClick = { onSubmitGroupDecision(ReviewAction.QUESTION, approvedItems, rejectedItems) },
                ) { Text("Zapytaj o pytanie") }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This button needs review permission, no pending save and a non-blank orderId. Its
            // row is shown even without permission, but then the button stays disabled.
            Button(
                enabled = canReviewDecision && !decisionState.saving && item.orderId.isNotBlank(),
                onClick = onCreateFollowUpOrder,
            ) { Text("Upoważnienie dla warsatatu") }
            // This writes an empty set straight into the caller-owned state instead of going
            // through a callback. It is disabled while a save is pending.
            Button(
                enabled = !decisionState.saving,
                onClick = { rejectedItemKeys.value = emptySet() },
            ) { Text("Wyczyść odrzucone") }
        }
        // The message and the error are each shown only when non-null, and both can appear
        // together.
        decisionState.message?.let { Text(it) }
        decisionState.error?.let { Text(it) }
    }
}
