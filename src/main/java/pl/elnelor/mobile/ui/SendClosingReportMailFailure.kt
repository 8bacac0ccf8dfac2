/*
 * Records a failed send of the approved closing-report mail in the approval state and clears the
 * active item.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun sendClosingReportMailFailure(
    throwable: Throwable,
    offerAiApprovalState: MutableState<OfferAiApprovalState>,
) {
    // The copy leaves message as it was, so an earlier message stays next to the new error.
    offerAiApprovalState.value = offerAiApprovalState.value.copy(
        activeItemKey = "",
        error = throwable.message ?: "Nie udało się wysłać zatwierdzonego raportu.",
    )
}
