/*
 * Holds the building list for the UI as a StateFlow, filled from the local database repository and
 * optionally synced from the backend first. Each load path may first set loading and clear the
 * error. It then runs the repository work on an IO coroutine and reads getBuildings(). On success
 * the state is replaced with the fresh list; on failure the old list is kept, with the exception
 * message or a Polish fallback text as the error. The first load, started from init, reads only
 * local data.
 */
package pl.elnelor.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

class BuildingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The backend base URL comes from the build configuration, and both repositories live as long
     * as this view model.
     */
    private val backendRepository = BackendRepository(BuildConfig.BASE_URL)
    private val localRepository = LocalDatabaseRepository(application)

    /**
     * Only this class writes the mutable flow; uiState exposes a read-only view of it.
     */
    private val _uiState = MutableStateFlow(BuildingsUiState())
    val uiState: StateFlow<BuildingsUiState> = _uiState.asStateFlow()

    init {
        loadInitial()
    }

    /**
     * Replaces the whole state with the given list without calling either repository, so loading
     * and error take the BuildingsUiState defaults.
     */
    fun installSyntheticItems(items: List<BuildingItem>) {
        _uiState.value = BuildingsUiState(
            buildings = items
        )
    }

    fun refresh() {
        refresh(showLoading = true)
    }

    /**
     * force chooses forceRefreshAll over refreshFromRemote. Either way, the list shown afterwards
     * is re-read from the local repository rather than taken from the sync call.
     */
    fun refresh(force: Boolean = false, showLoading: Boolean = true) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // This is read inside the coroutine, so it holds the list present when the job starts.
            // On failure it is put back so a failed sync does not blank the screen.
            val previousItems = _uiState.value.buildings

            runCatching {
                if (force) {
                    localRepository.forceRefreshAll(backendRepository)
                } else {
                    localRepository.refreshFromRemote(backendRepository)
                }
                localRepository.getBuildings()
            }.onSuccess { buildings ->
                _uiState.value = BuildingsUiState(
                    loading = false,
                    buildings = buildings
                )
            }.onFailure { throwable ->
                _uiState.value = BuildingsUiState(
                    loading = false,
                    buildings = previousItems,
                    error = throwable.message ?: "Nie udalo sie odswiezyc budynkow"
                )
            }
        }
    }

    fun preloadSessionDictionary(force: Boolean = false, showLoading: Boolean = false) {
        val currentState = _uiState.value
        // Unless forced, this skips when a load is flagged or buildings already exist. For
        // example, with 12 buildings and force=false nothing runs, while with an empty list and
        // loading=false the dictionary is fetched.
        if (!force && (currentState.loading || currentState.buildings.isNotEmpty())) {
            return
        }
        if (showLoading) {
            _uiState.value = currentState.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            val previousItems = _uiState.value.buildings

            runCatching {
                localRepository.refreshBuildingDictionary(backendRepository)
                localRepository.getBuildings()
            }.onSuccess { buildings ->
                _uiState.value = BuildingsUiState(
                    loading = false,
                    buildings = buildings
                )
            }.onFailure { throwable ->
                _uiState.value = BuildingsUiState(
                    loading = false,
                    buildings = previousItems,
                    error = throwable.message ?: "Nie udalo sie pobrac slownika budynkow"
                )
            }
        }
    }

    fun reloadFromLocal(showLoading: Boolean = false) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // On failure the state is copied rather than rebuilt, so the current list stays and
            // only loading and error change.
            runCatching {
                localRepository.getBuildings()
            }.onSuccess { buildings ->
                _uiState.value = BuildingsUiState(
                    loading = false,
                    buildings = buildings
                )
            }.onFailure { throwable ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = throwable.message ?: "Nie udalo sie odczytac budynkow z SQLite"
                )
            }
        }
    }

    /**
     * Resets synchronously to an empty list with no loading flag or error, without calling the
     * repositories.
     */
    fun clearForRestrictedPreview() {
        _uiState.value = BuildingsUiState(
            loading = false,
            buildings = emptyList(),
            error = null
        )
    }

    /**
     * Called from init, so loading is true as soon as the view model exists; no backend call is
     * made here.
     */
    private fun loadInitial() {
        _uiState.value = _uiState.value.copy(loading = true, error = null)
        viewModelScope.launch(Dispatchers.IO) {
            val previousItems = _uiState.value.buildings

            runCatching {
                localRepository.getBuildings()
            }.onSuccess { buildings ->
                _uiState.value = BuildingsUiState(
                    loading = false,
                    buildings = buildings
                )
            }.onFailure { throwable ->
                _uiState.value = BuildingsUiState(
                    loading = false,
                    buildings = previousItems,
                    error = throwable.message ?: "Nie udalo sie odczytac budynkow z SQLite"
                )
            }
        }
    }
}
