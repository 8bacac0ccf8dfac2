/*
 * Ends a failed offer send by clearing the saving flag and storing the error message, or a
 * fallback when it is null.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

internal fun reportStandaloneOfferFailure(
    error: Throwable,
    standaloneOfferSaving: MutableState<Boolean>,
    standaloneOfferError: MutableState<String?>,
) {
    standaloneOfferSaving.value = false
    standaloneOfferError.value = error.message ?: "Nie udało się wysłać oferty"
}
