/*
 * Holds the state of one audio intake: the recorded file, the idempotency keys for create, upload
 * and process, upload progress, the transcript and the suggestions. The derived flags allow each
 * action only in the matching phase.
 */
package pl.elnelor.mobile.data

data class CreateOrderAudioIntakeState(
    val phase: CreateOrderAudioPhase = CreateOrderAudioPhase.IDLE,
    val playing: Boolean = false,
    val localFilePath: String = "",
    val fileSizeBytes: Long = 0L,
    val startedAtMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val createIdempotencyKey: String = "",
    val uploadIdempotencyKey: String = "",
    val processIdempotencyKey: String = "",
    val draftId: String = "",
    val uploadProgressBytes: Long = 0,
    val uploadTotalBytes: Long = 0,
    val transcript: String = "",
    val suggestions: List<CreateOrderAudioSuggestion> = emptyList(),
    val message: String? = null,
    val error: String? = null
) {
    val hasRecordedFile: Boolean get() = localFilePath.isNotBlank()
    /**
     * A new recording may also start after an error, not only from idle.
     */
    val canStartRecording: Boolean get() = phase == CreateOrderAudioPhase.IDLE || phase == CreateOrderAudioPhase.ERROR
    val canStopRecording: Boolean get() = phase == CreateOrderAudioPhase.RECORDING
    /**
     * Sending needs both this phase and a non-blank file path.
     */
    val canSendForRecognition: Boolean get() = phase == CreateOrderAudioPhase.READY_TO_SEND && hasRecordedFile
}
