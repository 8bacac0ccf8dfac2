/*
 * Keeps the file-list screen state: construction triggers a load, and each refresh marks loading,
 * fetches files on the IO dispatcher and publishes the files or an error message.
 */
package pl.elnelor.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.data.BackendRepository

class ElnelorViewModel : ViewModel() {
    private val repository = BackendRepository(BuildConfig.BASE_URL)
    private val _uiState = MutableStateFlow(ElnelorUiState(loading = true))
    val uiState: StateFlow<ElnelorUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        // Resets any earlier error so the screen shows only loading.
        _uiState.value = _uiState.value.copy(loading = true, error = null)
        viewModelScope.launch(Dispatchers.IO) {
            // On failure the previous file list stays; a null message gets a fixed fallback text.
            runCatching { repository.getFiles() }
                .onSuccess { files -> _uiState.value = _uiState.value.copy(loading = false, files = files, error = null) }
                .onFailure { error -> _uiState.value = _uiState.value.copy(loading = false, error = error.message ?: "Nie udało się pobrać danych") }
        }
    }
}
