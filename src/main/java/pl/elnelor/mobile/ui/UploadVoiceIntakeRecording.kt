/*
 * Sends a voice intake recording to the backend as a feedback note with the audio attached as
 * Base64. It returns the string the repository gives back.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import java.io.File
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.FeedbackNotePayload

internal suspend fun uploadVoiceIntakeRecording(
    file: File,
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    voiceIntakeState: MutableState<VoiceIntakeState>
): String {
    // The 8 MiB cap is 8 × 1024 × 1024 = 8,388,608 bytes and is passed to the encoder. What
    // happens with a larger file depends on encodeFileToBase64.
    val encodedAudio = encodeFileToBase64(file, maxBytes = 8L * 1024L * 1024L)
    return backendRepository.saveFeedbackNote(
        FeedbackNotePayload(
            submittedBy = currentUser.displayName.ifBlank { currentUser.login },
            submittedRole = currentUser.role.name,
            contextLabel = "Nagranie zgłoszenia",
            contextRef = "voice-intake:${voiceIntakeState.value.recordedAtMillis}",
            noteText = buildVoiceIntakeFeedbackNote(voiceIntakeState.value, currentUser.login, currentUser.role.name),
            appVersion = BuildConfig.APP_VERSION_NAME,
            attachmentName = file.name,
            attachmentMimeType = "audio/mp4",
            attachmentBase64 = encodedAudio
        )
    )
}
