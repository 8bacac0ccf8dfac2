/*
 * Ends a failed reject: it writes the throwable's message, or a fixed fallback text when that
 * message is null, into error, and clears saving and message.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal class ElnelorAppReviewRejectFailure(
    private val throwable: Throwable,
    private val reviewDecisionState: MutableState<ReviewDecisionState>
) {
    operator fun invoke() {
        reviewDecisionState.value = reviewDecisionState.value.copy(
            saving = false,
            message = null,
            error = throwable.message ?: "Nie udało się odrzucić opisu"
        )
    }
}
