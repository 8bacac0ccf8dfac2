/*
 * Immutable result of an audio order draft, carrying its transcript, suggestions and playback
 * fields.
 */
package pl.elnelor.mobile.data

data class OrderAudioDraftResponse(
    val status: String,
    val draftId: String,
    val draftStatus: String,
    val audioSha256: String,
    val rawTranscript: String,
    val candidates: List<CreateOrderAudioSuggestion>,
    val playbackUrl: String,
    val playbackToken: String
)
