/*
 * Shows one editable text field for costEstimate; typing sends a draft copy with that field
 * replaced, and the voice button requests COST_ESTIMATE dictation.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CostEstimateSmsItem(
    private val draft: TenantApprovalSmsDraft,
    private val onChange: (TenantApprovalSmsDraft) -> Unit,
    private val onDictationRequest: (TenantApprovalSmsField) -> Unit
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item's content.
     */
    @Composable
    fun LazyItemScope.Content() {
        SmsApprovalTextField(
            label = "Wstępny koszt",
            value = draft.costEstimate,
            onValueChange = { onChange(draft.copy(costEstimate = it)) },
            onVoiceClick = { onDictationRequest(TenantApprovalSmsField.COST_ESTIMATE) }
        )
    }
}
