/*
 * Renders a building's notes column as a callable object, with category chips, a contacts toggle,
 * an optional CO registry summary and a list of existing notes. The class keeps the caller's state
 * and callbacks. Invoking it reads two shared MutableState values and writes them straight from
 * chip clicks, while every other change goes out through the callbacks. The list shows
 * filteredNotes as given, so filtering must happen before this code runs. A note counts as
 * selected when its file name matches notesState.selectedForModifyFileName.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pl.elnelor.mobile.data.BuildingIssueNoteItem

/**
 * The caller owns selectedInfoTab and showContactsSection and this code writes them. If the caller
 * keeps them in remembered state, chip clicks cause recomposition. Only the second component of
 * latestCoRegistry is read.
 */
internal class BuildingIssueNotesColumnContent(
    private val contactsState: BuildingContactsState,
    private val onContactsStateChange: (BuildingContactsState) -> Unit,
    private val onSaveContact: () -> Unit,
    private val latestCoRegistry: Pair<BuildingIssueNoteItem, BuildingCoRegistryEntry>?,
    private val notesState: BuildingIssueNotesState,
    private val filteredNotes: List<BuildingIssueNoteItem>,
    private val onClearSelected: () -> Unit,
    private val selectedInfoTab: MutableState<BuildingInfoTab>,
    private val onTypeChange: (BuildingIssueType) -> Unit,
    private val showContactsSection: MutableState<Boolean>,
    private val onSelectExisting: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Kategorie informacji", fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // There is one chip per enum constant, in declaration order. Only the constant
                // equal to the stored tab shows as selected. A click stores the tab before calling
                // onTypeChange, so the callback runs after the new selection is already saved.
                BuildingInfoTab.values().forEach { tab ->
                    FilterChip(
                        selected = selectedInfoTab.value == tab,
                        onClick = {
                            selectedInfoTab.value = tab
                            onTypeChange(tab.issueType)
                        },
                        label = { Text(tab.label) }
                    )
                }
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilterChip(
                    selected = showContactsSection.value,
                    onClick = { showContactsSection.value = !showContactsSection.value },
                    label = { Text("Kontakty") }
                )
            }
            if (showContactsSection.value) {
                // The editor card is composed only while the toggle is on. Turning it off removes
                // the card from composition, so any state the card remembers internally is
                // dropped.
                BuildingContactsEditorCard(
                    contactsState,
                    onContactsStateChange,
                    onSaveContact
                )
            }

            // This block depends only on the selected tab's issue type, not on the contacts
            // toggle.
            if (selectedInfoTab.value.issueType == BuildingIssueType.CO) {
                val registeredEntries = latestCoRegistry
                if (registeredEntries != null) {
                    val (_, entry) = registeredEntries
                    // The status line is always shown. Each other line appears only when its field
                    // is non-blank, because listOfNotNull drops the nulls. For example, a blank
                    // changedAt with a non-blank changedBy gives the status and author lines only.
                    DetailCard(
                        "Sezonowy rejestr CO",
                        listOfNotNull(
                            "Stan: ${entry.status.label}",
                            entry.changedAt.takeIf { it.isNotBlank() }?.let { "Data zmiany: $it" },
                            entry.changedBy.takeIf { it.isNotBlank() }?.let { "Autor zmiany: $it" },
                            entry.details.takeIf { it.isNotBlank() }?.let { "Opis: $it" }
                        )
                    )
                } else {
                    Text(
                        "Brak zapisanego rejestru CO dla tego budynku.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Text("Dotychczasowe uwagi", fontWeight = FontWeight.Bold)
            when {
                // Loading is checked first, so the spinner replaces the list even when
                // filteredNotes is not empty. The empty message appears only after loading ends.
                notesState.isLoading -> CircularProgressIndicator()
                filteredNotes.isEmpty() -> Text("Brak zapisanych uwag dla tego budynku.")
                else -> filteredNotes.forEach { note ->
                    val selected = notesState.selectedForModifyFileName == note.fileName
                    // The selected flag drives both the card's background colour and the button
                    // label below.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(if (selected) 0xFFE3F2FD else 0xFFF5F5F5)
                        )
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(renderIssueTypeLabel(note.issueType), fontWeight = FontWeight.Bold)
                            // Blank parts are filtered before joining, so no empty separators
                            // appear. For example, status "Otwarta", savedAt "" and building "A"
                            // give "Otwarta | A".
                            Text(
                                listOf(
                                    renderApprovalStatusLabel(note.approvalStatus),
                                    note.savedAt,
                                    note.buildingAddress
                                ).filter { it.isNotBlank() }.joinToString(" | "),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The renderer is called twice per note, once for this check and once
                            // for display. A blank result shows no body line.
                            if (renderBuildingIssueNoteText(note).isNotBlank()) {
                                Text(renderBuildingIssueNoteText(note), maxLines = 3, overflow = TextOverflow.Ellipsis)
                            }
                            // The button reports the file name even when the note is already
                            // selected. Deselecting goes through onClearSelected instead.
                            TextButton(onClick = { onSelectExisting(note.fileName) }) {
                                Text(if (selected) "Wybrano" else "Wybierz")
                            }
                        }
                    }
                }
            }
            // The clear button is shown only while some note is chosen for modification.
            if (notesState.selectedForModifyFileName != null) {
                TextButton(onClick = onClearSelected) {
                    Text("Odznacz istniejaca uwage")
                }
            }
        }
    }
}
