/*
 * Swaps in fresh timeline state with only the error set, so items revert to their default; a null
 * message gets fixed text.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showOrderCorrespondenceError(
    throwable: Throwable,
    state: MutableState<OrderCorrespondenceTimelineUiState>,
) {
    state.value = OrderCorrespondenceTimelineUiState(
        error = throwable.message ?: "Nie udało się pobrać korespondencji zlecenia",
    )
}
