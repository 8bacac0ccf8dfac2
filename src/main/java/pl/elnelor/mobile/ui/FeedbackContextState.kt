package pl.elnelor.mobile.ui

/**
 * Label and ref both default to empty strings.
 */
private data class FeedbackContextState(
    val contextLabel: String = "",
    val contextRef: String = ""
)
