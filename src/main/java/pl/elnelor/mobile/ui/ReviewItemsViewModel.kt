/*
 * Keeps the review queue's UI state as a StateFlow, filled from a local database repository that
 * can import from or refresh against a backend at BuildConfig.BASE_URL. Loading starts at
 * construction. Each load runs on the IO dispatcher. A success replaces the whole state with the
 * freshly read items. A failure keeps earlier items together with an error message. A load that
 * shows loading sets that flag synchronously before launching. Synthetic installs and clears also
 * replace state at once, but a load still running can later overwrite them.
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
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

class ReviewItemsViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val backendRepository = BackendRepository(BuildConfig.BASE_URL)
    private val localRepository = LocalDatabaseRepository(application)

    private val _uiState = MutableStateFlow(ReviewItemsUiState())
    val uiState: StateFlow<ReviewItemsUiState> = _uiState.asStateFlow()

    init {
        loadInitial()
    }

    /**
     * Replaces the whole state at once, so any loading flag or error disappears.
     */
    fun installSyntheticItems(items: List<ReviewItem>) {
        _uiState.value = ReviewItemsUiState(items = items)
    }

    private fun loadInitial() {
        _uiState.value = _uiState.value.copy(loading = true, error = null)
        viewModelScope.launch(Dispatchers.IO) {
            // Reads the stored items before the import so a failure can still show them; if this
            // read fails, the fallback is an empty list.
            val fallbackItems = runCatching {
                localRepository.getReviewItems()
            }.getOrDefault(emptyList())

            runCatching {
                // Imports from the backend only when the local store is empty, then rereads, so
                // the shown items always come from the database.
                localRepository.ensureImportedIfEmpty(backendRepository)
                localRepository.getReviewItems()
            }
                .onSuccess { items ->
                    _uiState.value = ReviewItemsUiState(items = items, loading = false)
                }
                .onFailure { error ->
                    _uiState.value = ReviewItemsUiState(
                        items = fallbackItems,
                        loading = false,
                        error = error.message ?: "Nie udało się pobrać kolejki zatwierdzeń",
                    )
                }
        }
    }

    /**
     * A call with no arguments picks this overload over the defaulted one, which means force is
     * false and loading is shown.
     */
    fun refresh() {
        refresh(showLoading = true)
    }

    /**
     * With showLoading false, current items and any old error stay visible until the result
     * replaces the state.
     */
    fun refresh(force: Boolean = false, showLoading: Boolean = true) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            val fallbackItems = runCatching {
                localRepository.getReviewItems()
            }.getOrDefault(emptyList())

            runCatching {
                localRepository.refreshReviewItemsFromRemote(backendRepository, force)
                localRepository.getReviewItems()
            }
                .onSuccess { items ->
                    _uiState.value = ReviewItemsUiState(items = items, loading = false)
                }
                .onFailure { error ->
                    _uiState.value = ReviewItemsUiState(
                        items = fallbackItems,
                        loading = false,
                        error = error.message ?: "Nie udało się odświeżyć kolejki zatwierdzeń",
                    )
                }
        }
    }

    /**
     * Unlike the other loads, a failure here keeps the current items and only sets the error.
     */
    fun reloadFromLocal(showLoading: Boolean = false) {
        if (showLoading) {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                localRepository.getReviewItems()
            }
                .onSuccess { items ->
                    _uiState.value = ReviewItemsUiState(items = items, loading = false)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = error.message ?: "Nie udało się odczytać kolejki zatwierdzeń z SQLite",
                    )
                }
        }
    }

    /**
     * Empties the queue and clears the error at once; a load already launched can still refill it.
     */
    fun clearForRestrictedPreview() {
        _uiState.value = ReviewItemsUiState(items = emptyList(), loading = false, error = null)
    }
}
