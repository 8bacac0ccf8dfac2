package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.CreateOrderAudioSuggestion

/** Wynik zastosowania sugestii audio: stan formularza i lista sugestii. */
internal data class CreateOrderAudioSuggestionApplyResult(
    val state: CreateOrderState,
    val suggestions: List<CreateOrderAudioSuggestion>,
)
