/*
 * Holds one immutable snapshot of a voice recording's progress and result.
 */
package pl.elnelor.mobile.ui

/**
 * Times default to zero and the file path to empty.
 */
internal data class VoiceIntakeState(
    val recording: Boolean = false,
    val saving: Boolean = false,
    val startedAtMillis: Long = 0L,
    val recordedAtMillis: Long = 0L,
    val durationMillis: Long = 0L,
    val filePath: String = "",
    val message: String? = null,
    val error: String? = null
)
