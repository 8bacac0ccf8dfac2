/*
 * Fetches building issue notes from the backend, then writes the result into the shared review
 * state on the main dispatcher. It either hands the full and pending notes to
 * applyRefreshedBuildingIssueNotes or records an error.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository

private suspend fun refreshBuildingIssueNotes(
    backendRepository: BackendRepository,
    buildingReviewState: MutableState<BuildingIssueReviewState>,
) {
    runCatching { backendRepository.getBuildingIssueNotes() }
        .onSuccess { refreshedAll ->
            val refreshedPending = extractPendingBuildingIssueNotes(refreshedAll)
            // State writes run on Dispatchers.Main so Compose observers see the MutableState
            // change on the UI thread, and the pending subset is computed before the switch to
            // keep that work off it.
            withContext(Dispatchers.Main) {
                applyRefreshedBuildingIssueNotes(
                    refreshedAll = refreshedAll,
                    refreshedPending = refreshedPending,
                    buildingReviewState = buildingReviewState,
                )
            }
        }
        .onFailure { cause ->
            withContext(Dispatchers.Main) {
                // Copying the current value keeps every other field, so only the loading flag and
                // the error change, and a null exception message falls back to a fixed Polish
                // text.
                val state = buildingReviewState.value
                buildingReviewState.value =
                    state.copy(
                        isLoading = false,
                        reviewError = cause.message ?: "Nie udało się odświeżyć informacji o budynku",
                    )
            }
        }
}
