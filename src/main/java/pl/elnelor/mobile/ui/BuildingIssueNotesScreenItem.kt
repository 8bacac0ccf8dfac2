/*
 * Wraps the building issue notes content in a full-width Card so it forms a single lazy list item.
 * Every state value and callback is passed through unchanged, apart from state, which is renamed
 * to notesState.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import pl.elnelor.mobile.data.BuildingIssueNoteItem

@Composable
internal fun LazyItemScope.BuildingIssueNotesScreenItem(
    contactsState: BuildingContactsState,
    onContactsStateChange: (BuildingContactsState) -> Unit,
    onSaveContact: () -> Unit,
    latestCoRegistry: Pair<BuildingIssueNoteItem, BuildingCoRegistryEntry>?,
    state: BuildingIssueNotesState,
    filteredNotes: List<BuildingIssueNoteItem>,
    onClearSelected: () -> Unit,
    selectedInfoTab: MutableState<BuildingInfoTab>,
    onTypeChange: (BuildingIssueType) -> Unit,
    showContactsSection: MutableState<Boolean>,
    onSelectExisting: (String) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The call returns something that takes a ColumnScope, and it is invoked at once with the
        // Card's receiver. The two MutableState arguments let the content read and write the
        // selected tab and contacts visibility directly.
        BuildingIssueNotesColumnContent(
            contactsState = contactsState,
            onContactsStateChange = onContactsStateChange,
            onSaveContact = onSaveContact,
            latestCoRegistry = latestCoRegistry,
            notesState = state,
            filteredNotes = filteredNotes,
            onClearSelected = onClearSelected,
            selectedInfoTab = selectedInfoTab,
            onTypeChange = onTypeChange,
            showContactsSection = showContactsSection,
            onSelectExisting = onSelectExisting,
        )(this)
    }
}
