package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun showOfferAiApprovalsError(
    throwable: Throwable,
    state: MutableState<OfferAiApprovalState>,
) {
    // The copy keeps items and message, so both stay shown with the error.
    state.value = state.value.copy(
        loading = false,
        error = throwable.message ?: "Nie udało się pobrać szkiców ofert AI.",
    )
}
