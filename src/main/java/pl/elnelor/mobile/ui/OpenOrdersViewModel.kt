/*
 * Holds the open-orders screen state and fills it from a local database repository, optionally
 * syncing that repository from the backend first. Callers observe uiState. Each load runs in a
 * coroutine on the IO dispatcher, and overlapping loads are not ordered, so whichever finishes
 * last writes the state.
 */
package pl.elnelor.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

class OpenOrdersViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the build-time base URL and used here only as an argument to the local
     * repository's remote refresh.
     */
    private val backendRepository = BackendRepository(BuildConfig.BASE_URL)
    private val localRepository = LocalDatabaseRepository(application)

    private val _uiState = MutableStateFlow(OpenOrdersUiState())
    val uiState: StateFlow<OpenOrdersUiState> = _uiState.asStateFlow()

    /**
     * Builds a fresh state from only the given items, so every other field takes its
     * OpenOrdersUiState default.
     */
    fun installSyntheticItems(items: List<OpenOrderItem>) {
        _uiState.value = OpenOrdersUiState(items = items)
    }

    fun refresh() {
        refresh(showLoading = true)
    }

    /**
     * With showLoading false, the old loading flag and error stay until the coroutine writes its
     * result; force goes to the remote refresh unchanged.
     */
    fun refresh(force: Boolean = false, showLoading: Boolean = true) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Items shown before the refresh are kept when the remote sync fails.
            val previousItems = _uiState.value.items
            // Syncs first and then reads, so the list comes from the database after the remote
            // data is stored; failure in either step reaches onFailure.
            runCatching {
                localRepository.refreshOpenOrdersFromRemote(backendRepository, force = force)
                localRepository.getOpenOrders()
            }.onSuccess { items ->
                _uiState.value = OpenOrdersUiState(loading = false, items = items)
            }.onFailure { error ->
                _uiState.value = OpenOrdersUiState(
                    loading = false,
                    items = previousItems,
                    error = error.message ?: "Nie udalo sie odswiezyc zlecen otwartych",
                )
            }
        }
    }

    fun reloadFromLocal(showLoading: Boolean = false) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // On failure, copy keeps the current items; a success rebuilds the whole state and so
            // clears any error.
            runCatching { localRepository.getOpenOrders() }
                .onSuccess { items ->
                    _uiState.value = OpenOrdersUiState(loading = false, items = items)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = error.message ?: "Nie udalo sie odczytac zlecen otwartych z SQLite",
                    )
                }
        }
    }

    fun clearForRestrictedPreview() {
        _uiState.value = OpenOrdersUiState(loading = false, items = emptyList(), error = null)
    }
}
