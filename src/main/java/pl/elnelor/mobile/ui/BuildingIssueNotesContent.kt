/*
 * Draws the form for adding a building note or modification request, reading every value from the
 * passed state and reporting each edit through a callback, so the caller owns all state. Picking
 * the CO type reveals season-status chips, a free-text date field and an author line. A notice
 * below the note field depends on whether an existing entry is chosen for modification and on the
 * role's access. The save button is disabled while saving or loading, and any status or error
 * message follows it.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

@Composable
internal fun BuildingIssueNotesContent(
    state: BuildingIssueNotesState,
    role: UserRole,
    currentUserName: String,
    onNoteTextChange: (String) -> Unit,
    onDictationRequest: () -> Unit,
    onTypeChange: (BuildingIssueType) -> Unit,
    onCoSeasonStatusChange: (BuildingCoSeasonStatus) -> Unit,
    onCoSeasonDateChange: (String) -> Unit,
    onSave: () -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Nowa uwaga / wniosek o modyfikację", fontWeight = FontWeight.Bold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip per enum value, in declaration order; a click only reports the type, and
            // the highlight moves once the caller updates state.issueType.
            BuildingIssueType.values().forEach { type ->
                FilterChip(
                    selected = state.issueType == type,
                    onClick = { onTypeChange(type) },
                    label = { BuildingIssueTypeChipLabel(type) }
                )
            }
        }
        // These controls disappear when another type is chosen, but nothing here clears the CO
        // status or date held in state.
        if (state.issueType == BuildingIssueType.CO) {
            Text("Sezonowy rejestr CO", fontWeight = FontWeight.SemiBold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BuildingCoSeasonStatus.values().forEach { status ->
                    FilterChip(
                        selected = state.coSeasonStatus == status,
                        onClick = { onCoSeasonStatusChange(status) },
                        label = { BuildingCoSeasonStatusChipLabel(status) }
                    )
                }
            }
            // The date is free text passed straight to the caller; no parsing or validation
            // happens here, and the placeholder is only a hint.
            OutlinedTextField(
                value = state.coSeasonDate,
                onValueChange = onCoSeasonDateChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Data CO (brak wymagany)") },
                placeholder = { Text("np. 12.05.2026") },
                readOnly = false
            )
            Text(
                "Autor zmiany zapisze się jako: $currentUserName",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Under CO the label marks the note as optional, since the status and date carry the
        // entry.
        VoiceEnabledTextField(
            value = state.noteText,
            onValueChange = onNoteTextChange,
            label = if (state.issueType == BuildingIssueType.CO) "Opis dodatkowy CO (opcjonalnie)" else "Treść uwagi do budynku",
            onMicClick = onDictationRequest
        )
        // The modification-request notice takes precedence; the approval notice appears only when
        // nothing is selected for modification and the role lacks EDIT_ASSIGNMENT, so a permitted
        // role with no selection sees neither.
        if (state.selectedForModifyFileName != null) {
            Text(
                "Ta wiadomość zapisze się jako WNIOSEK O MODYFIKACJĘ do zatwierdzenia administratora. Poprzedni wpis zostaje bez zmian.",
                style = MaterialTheme.typography.bodySmall
            )
        } else if (!AccessMatrix.can(role, Feature.EDIT_ASSIGNMENT)) {
            Text("Nowy wpis trafi do zatwierdzenia administratora.", style = MaterialTheme.typography.bodySmall)
        }
        // Empty note text does not disable saving; only isSaving or isLoading does.
        Button(onClick = onSave, enabled = !state.isSaving && !state.isLoading) {
            SaveButtonContent(state)
        }
        // Status and error are independent, so both can show at once, status first.
        state.statusMessage?.let { Text(it) }
        state.errorMessage?.let { Text(it) }
    }
}
