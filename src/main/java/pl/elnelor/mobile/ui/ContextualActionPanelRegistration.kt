/*
 * Bundles a panel title and its actions with an owner and priority.
 */
package pl.elnelor.mobile.ui

data class ContextualActionPanelRegistration(
    val ownerKey: String,
    val priority: Int,
    val title: String,
    val actions: List<ContextualActionPanelAction>
)
