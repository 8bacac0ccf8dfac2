/*
 * Shows one editable text field for costBasis, reporting each edit as a full draft copy and each
 * voice tap as a COST_BASIS dictation request.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CostBasisSmsItem(
    private val draft: TenantApprovalSmsDraft,
    private val onChange: (TenantApprovalSmsDraft) -> Unit,
    private val onDictationRequest: (TenantApprovalSmsField) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SmsApprovalTextField(
            label = "Podstawa określenia kosztu",
            value = draft.costBasis,
            onValueChange = { onChange(draft.copy(costBasis = it)) },
            onVoiceClick = { onDictationRequest(TenantApprovalSmsField.COST_BASIS) }
        )
    }
}
