package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.ReviewAction
import pl.elnelor.mobile.data.ReviewItem

@Composable
private fun ColumnScope.ReviewItemDetailsCardContent(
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
        OutlinedTextField(
            value = decisionState.comment,
            onValueChange = onDecisionCommentChange,
            label = { Text("Komentarz do decyzji") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Only decision buttons are hidden without review rights; the comment field above stays
        // editable.
        if (canReviewDecision) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Approve actions need at least one approved item, and every button is locked
                // while decisionState.saving is true to avoid a second submission.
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
                // REJECT stays enabled when approvedItems is empty, unlike the other three group
                // actions; all four still receive both lists unchanged.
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
            // A follow-up order needs review rights, no save in progress and a non-blank orderId.
            Button(
                enabled = canReviewDecision && !decisionState.saving && item.orderId.isNotBlank(),
                onClick = onCreateFollowUpOrder,
            ) { Text("Upoważnienie dla warsatatu") }
            // Clearing rejected keys is allowed even without review rights, and writing the
            // MutableState replaces the whole set, so callers observing it recompose.
            Button(
                enabled = !decisionState.saving,
                onClick = { rejectedItemKeys.value = emptySet() },
            ) { Text("Wyczyść odrzucone") }
        }
        // Message and error render independently, so both can show at once.
        decisionState.message?.let { Text(it) }
        decisionState.error?.let { Text(it) }
    }
}
