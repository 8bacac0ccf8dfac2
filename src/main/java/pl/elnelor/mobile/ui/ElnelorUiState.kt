/*
 * Immutable UI snapshot holding a loading flag, the loaded files, an optional error, and a base
 * URL taken from the build configuration.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.data.FileItem

data class ElnelorUiState(
    val loading: Boolean = false,
    val files: List<FileItem> = emptyList(),
    val error: String? = null,
    val baseUrl: String = BuildConfig.BASE_URL
)
