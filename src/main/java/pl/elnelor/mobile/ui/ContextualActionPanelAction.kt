/*
 * Describes one button in the contextual action panel and its click handler.
 */
package pl.elnelor.mobile.ui

data class ContextualActionPanelAction(
    val id: String,
    val label: String,
    val primary: Boolean = false,
    val onClick: () -> Unit
)
