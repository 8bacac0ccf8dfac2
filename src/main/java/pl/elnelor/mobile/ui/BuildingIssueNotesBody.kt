package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

/**
 * What the order's "Issue notes" button runs: the form opens on the saved drafts, and the
 * building's notes and unit phones are fetched for the order's address.
 */
internal fun openBuildingIssueNotes(
    currentOrder: OpenOrderItem,
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    formDraftStore: FormDraftStore,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingContactsState: MutableState<BuildingContactsState>,
    showBuildingIssueNotes: MutableState<Boolean>,
    appScope: CoroutineScope,
) {
    buildingIssueNotesState.value = (formDraftStore.loadBuildingIssueNotes() ?: BuildingIssueNotesState()).copy(isLoading = true)
    buildingContactsState.value = (formDraftStore.loadBuildingContacts() ?: BuildingContactsState()).copy(isLoading = true)
    showBuildingIssueNotes.value = true
    appScope.launch(Dispatchers.IO) {
        loadBuildingIssueNotesAndContacts(
            backendRepository,
            currentOrder,
            localDatabaseRepository,
            buildingIssueNotesState,
            buildingContactsState,
        )
    }
}

/**
 * The building notes of an order: categories, unit phones, the CO register and the notes so far,
 * then the form for a new note. Every edit of the form is kept as a draft.
 */
@Composable
internal fun BuildingIssueNotesBody(
    currentOrder: OpenOrderItem,
    currentUser: DemoUser,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    buildingContactsState: MutableState<BuildingContactsState>,
    showBuildingIssueNotes: MutableState<Boolean>,
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    formDraftStore: FormDraftStore,
    appScope: CoroutineScope,
) {
    val state = buildingIssueNotesState.value
    val dictate = rememberDictation()
    val selectedInfoTab = remember { mutableStateOf(BuildingInfoTab.values().first { it.issueType == state.issueType }) }
    val showContactsSection = remember { mutableStateOf(false) }
    val updateNotes = { updated: BuildingIssueNotesState ->
        buildingIssueNotesState.value = updated
        formDraftStore.saveBuildingIssueNotes(updated)
    }
    // Opening the contacts section reads the unit phones again from the local database.
    LaunchedEffect(showContactsSection.value) {
        if (showContactsSection.value) {
            withContext(Dispatchers.IO) {
                loadBuildingContacts(localDatabaseRepository, currentOrder, buildingContactsState)
            }
        }
    }
    val latestCoRegistry = state.notes
        .sortedByDescending { it.savedAt }
        .firstNotNullOfOrNull { note -> parseBuildingCoRegistry(note)?.let { note to it } }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        contentPadding = CreateOrderButtonRoom,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Column {
                Text("Uwagi do budynku: ${currentOrder.address}", fontWeight = FontWeight.Bold)
                TextButton(onClick = { showBuildingIssueNotes.value = false }) { Text("Wróć do zlecenia") }
            }
        }
        item {
            BuildingIssueNotesScreenItem(
                contactsState = buildingContactsState.value,
                onContactsStateChange = { updated ->
                    buildingContactsState.value = updated
                    formDraftStore.saveBuildingContacts(updated)
                },
                onSaveContact = {
                    val snapshot = buildingContactsState.value
                    buildingContactsState.value = snapshot.copy(isSaving = true, errorMessage = null, statusMessage = null)
                    appScope.launch(Dispatchers.IO) {
                        saveBuildingContacts(localDatabaseRepository, currentOrder, snapshot, currentUser, formDraftStore, buildingContactsState)
                    }
                },
                latestCoRegistry = latestCoRegistry,
                state = state,
                filteredNotes = state.notes.filter { selectedInfoTab.value.matches(it.issueType) },
                onClearSelected = { updateNotes(buildingIssueNotesState.value.copy(selectedForModifyFileName = null, selectedForModifyText = "")) },
                selectedInfoTab = selectedInfoTab,
                onTypeChange = { updateNotes(buildingIssueNotesState.value.copy(issueType = it)) },
                showContactsSection = showContactsSection,
                onSelectExisting = { fileName ->
                    val note = buildingIssueNotesState.value.notes.firstOrNull { it.fileName == fileName }
                    updateNotes(
                        buildingIssueNotesState.value.copy(
                            selectedForModifyFileName = fileName,
                            selectedForModifyText = note?.let(::renderBuildingIssueNoteText).orEmpty()
                        )
                    )
                },
            )
        }
        item {
            BuildingIssueNotesContent(
                state = state,
                role = currentUser.role,
                currentUserName = currentUser.displayName,
                onNoteTextChange = { updateNotes(buildingIssueNotesState.value.copy(noteText = it)) },
                onDictationRequest = {
                    dictate { heard ->
                        updateNotes(buildingIssueNotesState.value.let { it.copy(noteText = "${it.noteText} $heard".trim()) })
                    }
                },
                onTypeChange = { updateNotes(buildingIssueNotesState.value.copy(issueType = it)) },
                onCoSeasonStatusChange = { updateNotes(buildingIssueNotesState.value.copy(coSeasonStatus = it)) },
                onCoSeasonDateChange = { updateNotes(buildingIssueNotesState.value.copy(coSeasonDate = it)) },
                onSave = {
                    val snapshot = buildingIssueNotesState.value
                    buildingIssueNotesState.value = snapshot.copy(isSaving = true, statusMessage = null, errorMessage = null)
                    appScope.launch(Dispatchers.IO) {
                        saveBuildingIssueNote(snapshot, currentUser, backendRepository, currentOrder, formDraftStore, buildingIssueNotesState, showBuildingIssueNotes)
                    }
                },
            )
        }
    }
}
