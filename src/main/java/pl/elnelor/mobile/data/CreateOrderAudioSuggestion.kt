/*
 * One proposed value for an order field, with its confidence.
 */
package pl.elnelor.mobile.data

/**
 * Without explicit values, a suggestion has no evidence and a PENDING decision.
 */
data class CreateOrderAudioSuggestion(
    val id: String,
    val field: CreateOrderAudioField,
    val value: String,
    val confidence: Double,
    val evidence: List<CreateOrderAudioEvidence> = emptyList(),
    val decision: CreateOrderAudioSuggestionDecision = CreateOrderAudioSuggestionDecision.PENDING
)
