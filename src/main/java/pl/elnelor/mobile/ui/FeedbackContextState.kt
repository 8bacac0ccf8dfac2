/*
 * Immutable pairing of a feedback context label with its reference string; both default to empty.
 */
package pl.elnelor.mobile.ui

data class FeedbackContextState(
    val contextLabel: String = "",
    val contextRef: String = ""
)
