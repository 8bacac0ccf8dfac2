/*
 * Pairs the recognized transcript with its list of order-field suggestions.
 */
package pl.elnelor.mobile.data

data class CreateOrderAudioRecognitionResponse(
    val transcript: String,
    val suggestions: List<CreateOrderAudioSuggestion>
)
