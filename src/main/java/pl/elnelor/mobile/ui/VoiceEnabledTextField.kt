package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A text field with a microphone button that asks for dictation; the dictated text comes back
 * through onValueChange like typed text. An optional text button under the field runs
 * onTrailingClick.
 */
@Composable
internal fun VoiceEnabledTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    supportingText: String? = null,
    onMicClick: () -> Unit,
    trailing: String? = null,
    onTrailingClick: () -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            supportingText = supportingText?.let { text -> { Text(text) } },
            trailingIcon = {
                IconButton(onClick = onMicClick) {
                    Icon(Icons.Default.Mic, contentDescription = "Dyktuj")
                }
            }
        )
        if (trailing != null) {
            TextButton(onClick = onTrailingClick) {
                Text(trailing)
            }
        }
    }
}
