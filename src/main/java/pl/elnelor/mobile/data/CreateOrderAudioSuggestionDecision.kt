/*
 * Enumerates the review outcomes an audio suggestion can have.
 */
package pl.elnelor.mobile.data

enum class CreateOrderAudioSuggestionDecision {
    /**
     * Default decision in CreateOrderAudioSuggestion.
     */
    PENDING,
    ACCEPTED,
    EDITED,
    REJECTED
}
