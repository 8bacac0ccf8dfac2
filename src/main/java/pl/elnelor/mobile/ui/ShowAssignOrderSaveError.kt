/*
 * Returns a failed assign-order save to an editable state, showing the error's message or a fixed
 * fallback text.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showAssignOrderSaveError(
    throwable: Throwable,
    assignOrderState: MutableState<AssignOrderState>,
) {
    assignOrderState.value = assignOrderState.value.copy(
        saving = false,
        message = null,
        error = throwable.message ?: "Nie udało się zapisać przydziału",
    )
}
