/*
 * Renders one building issue note as a padded column. It shows a bold header made of the issue
 * type and approval status labels, then optional date and author lines, a registry block parsed
 * from the note, the note's text, a hint for modify-request notes, and a selection chip. The chip
 * sends the note's file name back through onSelectExisting, and the caller supplies the selected
 * flag.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.BuildingIssueNoteItem

@Composable
internal fun ColumnScope.BuildingIssueNoteEntry(
    note: BuildingIssueNoteItem,
    selected: Boolean,
    onSelectExisting: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "${renderIssueTypeLabel(note.issueType)} • ${renderApprovalStatusLabel(note.approvalStatus)}",
            fontWeight = FontWeight.Bold,
        )
        // takeIf yields null for a blank value, so let skips the Text and no empty "Data:" label
        // is drawn.
        note.savedAt.takeIf { it.isNotBlank() }?.let { Text("Data: $it") }
        // Only submittedBy is checked for blank; submittedRole is printed inside the parentheses
        // as it is.
        note.submittedBy.takeIf { it.isNotBlank() }?.let { Text("Autor: $it (${note.submittedRole})") }
        // The whole registry block appears only when parseBuildingCoRegistry returns non-null for
        // this note.
        parseBuildingCoRegistry(note)?.let { registry ->
            Text("Rejestr CO: ${registry.status.label}", fontWeight = FontWeight.SemiBold)
            registry.changedAt.takeIf { it.isNotBlank() }?.let { Text("Data zmiany: $it") }
            registry.changedBy.takeIf { it.isNotBlank() }?.let { Text("Autor zmiany: $it") }
        }
        renderBuildingIssueNoteText(note).takeIf { it.isNotBlank() }?.let { Text(it) }
        // The match ignores case, so "modify_request" also shows the hint.
        if (note.noteMode.equals("MODIFY_REQUEST", ignoreCase = true)) {
            Text("Tryb: wniosek o modyfikację", style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The chip has an empty label. Its checked look comes only from the selected
            // parameter, and a click reports note.fileName instead of toggling any local state.
            FilterChip(
                selected = selected,
                onClick = { onSelectExisting(note.fileName) },
                label = {},
            )
        }
    }
}
