/*
 * Shows accept, edit and reject buttons for one audio suggestion inside a FlowRow. Each button
 * wraps its callback in a lambda that passes suggestion.id, so one set of callbacks can serve many
 * suggestions and the caller still knows which one was chosen. No state is kept here.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.CreateOrderAudioSuggestion

@Composable
internal fun FlowRowScope.CreateOrderAudioSuggestionButtons(
    suggestion: CreateOrderAudioSuggestion,
    onAcceptSuggestion: (String) -> Unit,
    onEditSuggestion: (String) -> Unit,
    onRejectSuggestion: (String) -> Unit,
) {
    // The lambda captures the suggestion from this composition, so a click reports the id that was
    // shown when the button was drawn.
    Button(onClick = { onAcceptSuggestion(suggestion.id) }) {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(" Użyj")
    }
    // Editing only reports the id; any editor must be opened by the caller.
    OutlinedButton(onClick = { onEditSuggestion(suggestion.id) }) {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(" Edytuj")
    }
    // Rejecting uses the least prominent TextButton, after the filled accept button and the
    // outlined edit button.
    TextButton(onClick = { onRejectSuggestion(suggestion.id) }) {
        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(" Odrzuć")
    }
}
