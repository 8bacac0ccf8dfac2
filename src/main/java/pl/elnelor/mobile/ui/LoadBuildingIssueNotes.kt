/*
 * Fetches building issue notes from the backend on the caller's coroutine, then writes the result
 * into the review state on the main dispatcher. Success stores all notes newest first by savedAt,
 * their pending subset and a cleared error. Either outcome ends loading.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository

internal suspend fun loadBuildingIssueNotes(
    backendRepository: BackendRepository,
    buildingReviewState: MutableState<BuildingIssueReviewState>
) {
    runCatching { backendRepository.getBuildingIssueNotes() }
        .onSuccess { notes ->
            val pendingNotes = extractPendingBuildingIssueNotes(notes)
            // Only the state write is moved to the main dispatcher, while the fetch and the
            // pending extraction stay on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                buildingReviewState.value = buildingReviewState.value.copy(
                    isLoading = false,
                    buildingIssues = notes.sortedByDescending { it.savedAt },
                    pendingBuildingIssues = pendingNotes,
                    reviewError = null
                )
            }
        }
        .onFailure { error ->
            withContext(Dispatchers.Main) {
                // Failure keeps the previously loaded lists and changes only the flag and the
                // message, with Polish fallback text when the exception has none.
                buildingReviewState.value = buildingReviewState.value.copy(
                    isLoading = false,
                    reviewError = error.message ?: "Nie udało się pobrać informacji o budynku"
                )
            }
        }
}
