/*
 * Holds the completed-orders screen state as a StateFlow and fills it from a local database that
 * the backend can sync into. refresh first syncs remote data into the local store and then reads
 * it back, while reloadFromLocal only reads it. installSyntheticItems and
 * clearForRestrictedPreview set the state directly. Both loading paths run in viewModelScope on
 * Dispatchers.IO, and each finished job writes a new state, so overlapping calls end with
 * whichever job finishes last.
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
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

class CompletedOrdersViewModel(application: Application) : AndroidViewModel(application) {
    private val backendRepository = BackendRepository(BuildConfig.BASE_URL)
    private val localRepository = LocalDatabaseRepository(application)

    private val _uiState = MutableStateFlow(CompletedOrdersUiState())
    val uiState: StateFlow<CompletedOrdersUiState> = _uiState.asStateFlow()

    /**
     * Replaces the whole state with these items and default values for everything else, without
     * touching either repository.
     */
    fun installSyntheticItems(items: List<CompletedOrderItem>) {
        _uiState.value = CompletedOrdersUiState(items = items)
    }

    /**
     * Calling refresh() with no arguments picks this overload over the defaulted one, and force
     * stays false.
     */
    fun refresh() {
        refresh(showLoading = true)
    }

    fun refresh(force: Boolean = false, showLoading: Boolean = true) {
        // When showLoading is false, an earlier error stays visible until the background job
        // replaces the state.
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Items shown before the refresh are kept when the sync fails
            val previousItems = _uiState.value.items
            runCatching {
                // The sync has to finish before the read so the read sees the newly written rows.
                localRepository.refreshCompletedOrdersFromRemote(backendRepository, force)
                localRepository.getCompletedOrders()
            }.onSuccess { items ->
                _uiState.value = CompletedOrdersUiState(loading = false, items = items)
            }.onFailure { throwable ->
                _uiState.value = CompletedOrdersUiState(
                    loading = false,
                    items = previousItems,
                    error = throwable.message ?: "Nie udalo sie odswiezyc zlecen wykonanych"
                )
            }
        }
    }

    fun reloadFromLocal(showLoading: Boolean = false) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // A failed read changes only loading and error, so the items already shown stay on
            // screen.
            runCatching {
                localRepository.getCompletedOrders()
            }.onSuccess { items ->
                _uiState.value = CompletedOrdersUiState(loading = false, items = items)
            }.onFailure { throwable ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = throwable.message ?: "Nie udalo sie odczytac zlecen wykonanych z SQLite"
                )
            }
        }
    }

    /**
     * Empties the list and clears loading and error together.
     */
    fun clearForRestrictedPreview() {
        _uiState.value = CompletedOrdersUiState(loading = false, items = emptyList(), error = null)
    }
}
