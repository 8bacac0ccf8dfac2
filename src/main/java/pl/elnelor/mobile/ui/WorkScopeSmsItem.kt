/*
 * Shows one editable text field for workScope, sending each edit as a draft copy and each voice
 * tap as a WORK_SCOPE dictation request.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Differs from the other SMS item classes only in its label, the draft field it edits and the enum
 * value it sends.
 */
internal class WorkScopeSmsItem(
    private val draft: TenantApprovalSmsDraft,
    private val onChange: (TenantApprovalSmsDraft) -> Unit,
    private val onDictationRequest: (TenantApprovalSmsField) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SmsApprovalTextField(
            label = "Co jest do zrobienia",
            value = draft.workScope,
            onValueChange = { onChange(draft.copy(workScope = it)) },
            onVoiceClick = { onDictationRequest(TenantApprovalSmsField.WORK_SCOPE) }
        )
    }
}
