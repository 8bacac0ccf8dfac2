/*
 * Records a failed manual order save on the form state: saving stops, the message clears, and the
 * throwable's text or a fallback becomes the error.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun onManualOrderSaveFailed(
    throwable: Throwable,
    createOrderState: MutableState<CreateOrderState>,
) {
    createOrderState.value = createOrderState.value.copy(
        saving = false,
        storageState = CreateOrderStorageState.ERROR,
        message = null,
        error = throwable.message ?: "Nie uda\u0142o si\u0119 doda\u0107 zg\u0142oszenia",
    )
}
