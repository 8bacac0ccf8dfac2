/*
 * Marks a failed description approval: clears saving and message, and sets error to the
 * throwable's message or a fixed fallback.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun approveDescriptionFailed(
    throwable: Throwable,
    reviewDecisionState: MutableState<ReviewDecisionState>
) {
    reviewDecisionState.value = reviewDecisionState.value.copy(
        saving = false,
        message = null,
        error = throwable.message ?: "Nie udało się zatwierdzić opisu"
    )
}
