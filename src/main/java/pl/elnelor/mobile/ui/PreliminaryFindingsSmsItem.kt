/*
 * Shows one editable text field for preliminaryFindings; edits go out as a draft copy with only
 * that field changed, and the voice button requests PRELIMINARY_FINDINGS dictation.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PreliminaryFindingsSmsItem(
    private val draft: TenantApprovalSmsDraft,
    private val onChange: (TenantApprovalSmsDraft) -> Unit,
    private val onDictationRequest: (TenantApprovalSmsField) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SmsApprovalTextField(
            label = "Co wstępnie ustalono",
            value = draft.preliminaryFindings,
            onValueChange = { onChange(draft.copy(preliminaryFindings = it)) },
            onVoiceClick = { onDictationRequest(TenantApprovalSmsField.PRELIMINARY_FINDINGS) }
        )
    }
}
