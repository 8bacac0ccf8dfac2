/*
 * Saves a building issue note for the current order, then reloads that building's notes. Both
 * calls sit inside one runCatching, so a failure in either one takes the same error path. The
 * payload is read only from the snapshot passed in, never from the live state. Results are written
 * back to the shared state only on the main dispatcher, through applyBuildingIssueNotesSaved or
 * applyBuildingIssueNotesSaveError.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingIssueNotePayload
import pl.elnelor.mobile.data.OpenOrderItem

internal suspend fun saveBuildingIssueNote(
    snapshot: BuildingIssueNotesState,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    currentOrder: OpenOrderItem,
    formDraftStore: FormDraftStore,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>,
    showBuildingIssueNotes: MutableState<Boolean>
) {
                val noteSaveResult = runCatching {
                    val details = buildBuildingIssueNoteBody(snapshot, currentUser.displayName)
                    // A non-blank selectedForModifyFileName makes this a MODIFY_REQUEST against
                    // that file; otherwise it is a NEW_NOTE with an empty target. The three CO
                    // season fields are filled only for issue type CO and sent empty for every
                    // other type.
                    val payload = BuildingIssueNotePayload(
                        orderId = currentOrder.id,
                        buildingAddress = currentOrder.address,
                        issueType = snapshot.issueType.value,
                        noteText = details,
                        submittedBy = currentUser.displayName,
                        submittedRole = currentUser.role.name,
                        appVersion = BuildConfig.APP_VERSION_NAME,
                        noteMode = if (snapshot.selectedForModifyFileName.isNullOrBlank()) "NEW_NOTE" else "MODIFY_REQUEST",
                        modifyTargetFileName = snapshot.selectedForModifyFileName.orEmpty(),
                        coSeasonStatus = if (snapshot.issueType == BuildingIssueType.CO) snapshot.coSeasonStatus.value else "",
                        coSeasonChangedAt = if (snapshot.issueType == BuildingIssueType.CO) snapshot.coSeasonDate else "",
                        coSeasonChangedBy = if (snapshot.issueType == BuildingIssueType.CO) currentUser.displayName else ""
                    )
                    backendRepository.saveBuildingIssueNote(payload)
                    // Notes are reloaded by address only after the save call returns without
                    // throwing. This list becomes the success value handed to
                    // applyBuildingIssueNotesSaved.
                    backendRepository.getBuildingIssueNotes(currentOrder.address)
                }
    
                noteSaveResult
                    .onSuccess { updatedNotes ->
                        withContext(Dispatchers.Main) {
                            applyBuildingIssueNotesSaved(
                                currentUser = currentUser,
                                formDraftStore = formDraftStore,
                                updatedNotes = updatedNotes,
                                buildingIssueNotesState = buildingIssueNotesState,
                                showBuildingIssueNotes = showBuildingIssueNotes
                            )
                        }
                    }
                    .onFailure { error ->
                        withContext(Dispatchers.Main) {
                            applyBuildingIssueNotesSaveError(
                                throwable = error,
                                buildingIssueNotesState = buildingIssueNotesState
                            )
                        }
                    }
}
