/*
 * Shows one editable text field for deviations, sending each edit as a draft copy and each voice
 * tap as a DEVIATIONS dictation request.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DeviationsSmsItem(
    private val draft: TenantApprovalSmsDraft,
    private val onChange: (TenantApprovalSmsDraft) -> Unit,
    private val onDictationRequest: (TenantApprovalSmsField) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        SmsApprovalTextField(
            label = "Możliwe odstępstwa",
            value = draft.deviations,
            onValueChange = { onChange(draft.copy(deviations = it)) },
            onVoiceClick = { onDictationRequest(TenantApprovalSmsField.DEVIATIONS) }
        )
    }
}
