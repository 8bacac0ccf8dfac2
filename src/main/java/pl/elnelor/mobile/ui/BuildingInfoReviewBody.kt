package pl.elnelor.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingIssueNoteActionPayload
import pl.elnelor.mobile.data.BuildingIssueNoteItem

/**
 * The BUILDING_INFO_REVIEW screen: buildings with notes waiting for a decision, or the notes of the
 * building in selectedBuildingReviewAddress, each approved or rejected with the shared comment.
 * The notes are read when the screen opens and after each decision.
 */
@Composable
internal fun BuildingInfoReviewBody(
    buildingReviewState: MutableState<BuildingIssueReviewState>,
    selectedBuildingReviewAddress: MutableState<String?>,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    appScope: CoroutineScope,
) {
    val state = buildingReviewState.value
    val onRefresh = {
        buildingReviewState.value = buildingReviewState.value.copy(isLoading = true)
        appScope.launch(Dispatchers.IO) { refreshBuildingIssueNotes(backendRepository, buildingReviewState) }
        Unit
    }
    val onCommentChange = { comment: String -> buildingReviewState.value = buildingReviewState.value.copy(comment = comment) }
    val onDecision = { note: BuildingIssueNoteItem, action: String ->
        appScope.launch(Dispatchers.IO) { submitBuildingIssueNoteDecision(backendRepository, note, action, currentUser, buildingReviewState) }
        Unit
    }
    LaunchedEffect(Unit) {
        buildingReviewState.value = buildingReviewState.value.copy(isLoading = true)
        withContext(Dispatchers.IO) { loadBuildingIssueNotes(backendRepository, buildingReviewState) }
    }
    val groups = buildingIssueReviewGroups(state.pendingBuildingIssues)
    val group = groups.firstOrNull { it.address == selectedBuildingReviewAddress.value }
    if (group != null) {
        BuildingInfoReviewGroupContent(group, state, { selectedBuildingReviewAddress.value = null }, onCommentChange, onDecision, onRefresh)
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        contentPadding = CreateOrderButtonRoom,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Column {
                TextButton(onClick = onRefresh) { Text("Odśwież") }
                BuildingInfoReviewStatus(state)
                if (!state.isLoading && groups.isEmpty()) Text("Brak uwag do zatwierdzenia.")
            }
        }
        items(groups, key = { it.address }) { reviewGroup ->
            Column(modifier = Modifier.clickable { selectedBuildingReviewAddress.value = reviewGroup.address }) {
                DetailCard(
                    reviewGroup.address,
                    listOf(
                        "Do zatwierdzenia: ${reviewGroup.items.size}",
                        "Ostatnia: ${reviewGroup.latestSavedAt}",
                        "Zlecenie: ${reviewGroup.latestOrderId}"
                    )
                )
            }
        }
    }
}

@Composable
private fun BuildingInfoReviewGroupContent(
    group: BuildingIssueReviewGroup,
    state: BuildingIssueReviewState,
    onBack: () -> Unit,
    onCommentChange: (String) -> Unit,
    onDecision: (BuildingIssueNoteItem, String) -> Unit,
    onRefresh: () -> Unit,
) {
    var selectedFileName by remember(group.address) { mutableStateOf(group.items.first().fileName) }
    val selectedNote = group.items.firstOrNull { it.fileName == selectedFileName } ?: group.items.first()
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        contentPadding = CreateOrderButtonRoom,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onBack) { Text("Wróć") }
                    TextButton(onClick = onRefresh) { Text("Odśwież") }
                }
                Text(group.address, fontWeight = FontWeight.Bold)
            }
        }
        items(group.items, key = { it.fileName }) { note ->
            Card(modifier = Modifier.fillMaxWidth()) {
                BuildingIssueNoteEntry(note, note.fileName == selectedNote.fileName) { selectedFileName = it }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.comment,
                    onValueChange = onCommentChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Komentarz do decyzji") }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onDecision(selectedNote, "APPROVE") }, enabled = !state.saving) { Text("Zatwierdź") }
                    OutlinedButton(onClick = { onDecision(selectedNote, "REJECT") }, enabled = !state.saving) { Text("Odrzuć") }
                }
                BuildingInfoReviewStatus(state)
            }
        }
    }
}

@Composable
private fun BuildingInfoReviewStatus(state: BuildingIssueReviewState) {
    if (state.isLoading || state.saving) CircularProgressIndicator()
    state.message?.let { Text(it) }
    state.reviewError?.let { Text(it) }
}

/** Pending notes by building, the building with the newest note first, each group newest first. */
internal fun buildingIssueReviewGroups(notes: List<BuildingIssueNoteItem>): List<BuildingIssueReviewGroup> =
    notes.groupBy { it.buildingAddress }.map { (address, items) ->
        val sorted = items.sortedByDescending { it.savedAt }
        BuildingIssueReviewGroup(address, sorted.first().orderId, sorted.first().savedAt, sorted)
    }.sortedByDescending { it.latestSavedAt }

/**
 * What the approve and reject buttons run: sends the decision with the comment typed so far, then
 * reads the notes again so the decided note leaves the pending list.
 */
internal suspend fun submitBuildingIssueNoteDecision(
    backendRepository: BackendRepository,
    note: BuildingIssueNoteItem,
    action: String,
    currentUser: DemoUser,
    buildingReviewState: MutableState<BuildingIssueReviewState>,
) {
    val comment = withContext(Dispatchers.Main) {
        buildingReviewState.value = buildingReviewState.value.copy(saving = true, message = null, reviewError = null)
        buildingReviewState.value.comment
    }
    runCatching {
        backendRepository.submitBuildingIssueNoteAction(
            BuildingIssueNoteActionPayload(note.fileName, action, currentUser.displayName, currentUser.role.name, comment)
        )
    }.onSuccess { status ->
        withContext(Dispatchers.Main) {
            buildingReviewState.value = buildingReviewState.value.copy(
                saving = false,
                comment = "",
                message = "Decyzja zapisana: ${renderApprovalStatusLabel(status)}"
            )
        }
        refreshBuildingIssueNotes(backendRepository, buildingReviewState)
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            buildingReviewState.value = buildingReviewState.value.copy(
                saving = false,
                reviewError = throwable.message ?: "Nie udało się zapisać decyzji"
            )
        }
    }
}
