package pl.elnelor.mobile.ui

import androidx.compose.runtime.mutableStateListOf

class ContextualActionPanelRegistry {
    private data class Entry(
        val ownerKey: String,
        val priority: Int,
        val titleProvider: () -> String,
        val actionsProvider: () -> List<ContextualActionPanelAction>
    )
    /**
     * A Compose snapshot list, so readers of getActive recompose when registrations change.
     */
    private val registrations = mutableStateListOf<Entry>()

    /**
     * Fixed values are wrapped as providers that always return the same title and actions.
     */
    fun register(registration: ContextualActionPanelRegistration) {
        registerDynamic(
            ownerKey = registration.ownerKey,
            priority = registration.priority,
            titleProvider = { registration.title },
            actionsProvider = { registration.actions }
        )
    }

    fun registerDynamic(
        ownerKey: String,
        priority: Int,
        titleProvider: () -> String,
        actionsProvider: () -> List<ContextualActionPanelAction>
    ) {
        // An owner holds at most one registration; re-registering replaces it
        registrations.removeAll { it.ownerKey == ownerKey }
        // New entries are appended, so re-registering moves the owner behind earlier entries that
        // share its priority.
        registrations += Entry(
            ownerKey = ownerKey,
            priority = priority,
            titleProvider = titleProvider,
            actionsProvider = actionsProvider
        )
    }

    /**
     * An unknown key leaves the list unchanged.
     */
    fun unregister(ownerKey: String) {
        registrations.removeAll { it.ownerKey == ownerKey }
    }

    // Highest priority wins; on a tie the earliest registration is kept
    fun getActive(): ContextualActionPanelRegistration? {
        // Providers run on every call, so dynamic titles and actions are current. Returns null
        // when nothing is registered.
        return registrations
            .maxByOrNull { it.priority }
            ?.let { entry ->
                ContextualActionPanelRegistration(
                    ownerKey = entry.ownerKey,
                    priority = entry.priority,
                    title = entry.titleProvider(),
                    actions = entry.actionsProvider()
                )
            }
    }
}
