/*
 * Screen state for draft item approval: loading flag, items, active item key, message, error.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.OfferAiDraftItem

data class OfferAiApprovalState(
    val loading: Boolean = false,
    val items: List<OfferAiDraftItem> = emptyList(),
    val activeItemKey: String = "",
    val message: String? = null,
    val error: String? = null
)
