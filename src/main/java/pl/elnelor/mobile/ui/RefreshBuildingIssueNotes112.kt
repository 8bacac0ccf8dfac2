/*
 * Reloads building issue notes from the backend and publishes them into the shared review state on
 * the main dispatcher. On success the full list is stored newest first by savedAt next to the
 * pending subset, and any earlier error is cleared. On failure the earlier lists stay and only the
 * loading flag and error message change.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository

internal suspend fun refreshBuildingIssueNotes(
    backendRepository: BackendRepository,
    buildingReviewState: MutableState<BuildingIssueReviewState>,
) {
    runCatching { backendRepository.getBuildingIssueNotes() }
        .onSuccess { refreshedAll ->
            val refreshedPending = extractPendingBuildingIssueNotes(refreshedAll)
            withContext(Dispatchers.Main) {
                val state = buildingReviewState.value
                // Sorting is descending by savedAt, so notes saved at 10, 30 and 20 are stored as
                // 30, 20, 10, while the pending list keeps the order
                // extractPendingBuildingIssueNotes returns.
                buildingReviewState.value =
                    state.copy(
                        isLoading = false,
                        buildingIssues = refreshedAll.sortedByDescending { it.savedAt },
                        pendingBuildingIssues = refreshedPending,
                        reviewError = null,
                    )
            }
        }
        .onFailure { cause ->
            withContext(Dispatchers.Main) {
                // Both branches reset isLoading, and after a failure reviewError is never null
                // because a missing message falls back to the fixed text.
                val state = buildingReviewState.value
                buildingReviewState.value =
                    state.copy(
                        isLoading = false,
                        reviewError = cause.message ?: "Nie udało się odświeżyć informacji o budynku",
                    )
            }
        }
}
