package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

private fun showOfferAiApprovalsError(
    throwable: Throwable,
    state: MutableState<OfferAiApprovalState>,
) {
    // The copy keeps items and emptyMessage, so both stay shown with the error.
    state.value = state.value.copy(
        isLoading = false,
        errorMessage = throwable.message ?: "Nie udało się pobrać szkiców ofert AI.",
    )
}
