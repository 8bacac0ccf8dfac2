package pl.elnelor.mobile.ui

/** Zdarzenia zmieniające widoczność panelu akcji kontekstowych. */
internal enum class ContextualActionPanelVisibilityEvent {
    /**
     * Only TOGGLE can open the panel; the other events always close it.
     */
    TOGGLE,
    DISMISS,
    ACTION_SELECTED,
}
