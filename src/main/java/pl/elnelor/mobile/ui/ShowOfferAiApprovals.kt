package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OfferAiDraftItem

private fun showOfferAiApprovals(
    items: List<OfferAiDraftItem>,
    state: MutableState<OfferAiApprovalState>,
) {
    // Fresh state: errorMessage reverts to its default, and an empty list sets emptyMessage.
    state.value = OfferAiApprovalState(
        isLoading = false,
        items = items,
        emptyMessage = if (items.isEmpty()) "Brak szkiców ofert AI do zatwierdzenia." else null,
    )
}
