/*
 * Display state for a recorder action, where supportingMessage defaults to null.
 */
package pl.elnelor.mobile.ui

data class TestSessionRecorderActionPresentation(
    val label: String,
    val enabled: Boolean,
    val recording: Boolean,
    val supportingMessage: String? = null,
)
