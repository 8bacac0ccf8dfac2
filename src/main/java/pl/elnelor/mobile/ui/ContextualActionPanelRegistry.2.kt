package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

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
            key = "$ownerKey:attachment:$index",
            label = "Otwórz plik ${index + 1}",
            onSelect = { onOpenAttachment(attachmentPath) },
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
            key = ownerKey,
            priority = priority,
            title = { updatedTitle },
            actions = { updatedActions },
        )
        // This also runs when a key changes, so the entry under the old ownerKey is removed before
        // the new registration.
        onDispose { registry.unregister(ownerKey) }
    }
}
