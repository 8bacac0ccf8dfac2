package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState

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

/**
 * Reducer widoczności panelu akcji kontekstowych: TOGGLE odwraca stan `expanded`,
 * pozostałe zdarzenia zamykają panel. Nie uruchamia żadnego efektu ubocznego.
 */
internal fun reduceContextualActionPanelVisibility(
    expanded: Boolean,
    event: ContextualActionPanelVisibilityEvent,
): Boolean = when (event) {
    // Two TOGGLE events in a row return the panel to its starting state.
    ContextualActionPanelVisibilityEvent.TOGGLE -> !expanded
    // Closing is idempotent: these events yield false even if the panel is already closed.
    ContextualActionPanelVisibilityEvent.DISMISS,
    ContextualActionPanelVisibilityEvent.ACTION_SELECTED,
    -> false
}

/**
 * Mapuje ścieżki załączników (przycięte, niepuste, bez duplikatów) na akcje kontekstowe.
 * Otwarcie przekazuje przyciętą ścieżkę do `onOpenAttachment`.
 */
internal fun contextualAttachmentActions(
    ownerKey: String,
    attachmentPaths: List<String>,
    onOpenAttachment: (String) -> Unit,
): List<ContextualActionPanelAction> = attachmentPaths
    .map(String::trim)
    .filter(String::isNotBlank)
    .distinct()
    .mapIndexed { index, attachmentPath ->
        ContextualActionPanelAction(
            id = "$ownerKey:attachment:$index",
            label = "Otwórz plik ${index + 1}",
            onClick = { onOpenAttachment(attachmentPath) },
        )
    }

/**
 * Rejestruje panel w registry na czas obecności w kompozycji; tytuł i akcje są odczytywane
 * na bieżąco, a przy opuszczeniu kompozycji wpis jest wyrejestrowywany.
 */
@Composable
internal fun RegisterContextualActionPanel(
    registry: ContextualActionPanelRegistry,
    ownerKey: String,
    priority: Int,
    title: String,
    actions: List<ContextualActionPanelAction>,
) {
    // The effect reads these holders through lambdas, so new title or actions reach the registry
    // without re-registering. Only a change of registry, ownerKey or priority restarts the effect.
    val updatedTitle by rememberUpdatedState(title)
    val updatedActions by rememberUpdatedState(actions)
    DisposableEffect(registry, ownerKey, priority) {
        registry.registerDynamic(
            ownerKey = ownerKey,
            priority = priority,
            titleProvider = { updatedTitle },
            actionsProvider = { updatedActions },
        )
        // This also runs when a key changes, so the entry under the old ownerKey is removed before
        // the new registration.
        onDispose { registry.unregister(ownerKey) }
    }
}
