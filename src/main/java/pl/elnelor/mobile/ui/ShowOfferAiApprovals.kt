package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OfferAiDraftItem

internal fun showOfferAiApprovals(
    items: List<OfferAiDraftItem>,
    state: MutableState<OfferAiApprovalState>,
) {
    // Fresh state: error reverts to its default, and an empty list sets message.
    state.value = OfferAiApprovalState(
        loading = false,
        items = items,
        message = if (items.isEmpty()) "Brak szkiców ofert AI do zatwierdzenia." else null,
    )
}
