/*
 * Clears the loading flag on the building contacts state and records the throwable's message, or
 * fixed fallback text.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun buildingContactsErrorUpdate(
    throwable: Throwable,
    buildingContactsState: MutableState<BuildingContactsState>
) {
    // copy keeps every other field of the current state.
    buildingContactsState.value = buildingContactsState.value.copy(
        isLoading = false,
        errorMessage = throwable.message ?: "Nie udało się pobrać telefonów do lokali"
    )
}
