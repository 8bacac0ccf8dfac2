/*
 * Runs the audio order flow against the backend in three steps: create a draft, upload the
 * recording into it, then ask for processing. Each step sends its own idempotency key taken from
 * the snapshot. Upload progress is written into the shared Compose state while the suspend call
 * waits.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState
import pl.elnelor.mobile.data.OrderAudioDraftResponse

internal suspend fun createOrderAudioRecognition(
    backendRepository: BackendRepository,
    currentUser: DemoUser,
    snapshot: CreateOrderAudioIntakeState,
    audioFile: File,
    durationSeconds: Long,
    appScope: CoroutineScope,
    createOrderAudioState: MutableState<CreateOrderAudioIntakeState>
): OrderAudioDraftResponse {
    // The steps must run in this order because upload needs the draftId returned here, and
    // processing uses the draftId returned by upload.
    val draft = backendRepository.createOrderAudioDraft(
        currentUser.login,
        currentUser.role.name,
        snapshot.createIdempotencyKey
    )
    val uploaded = backendRepository.uploadOrderAudioDraft(
        currentUser.login,
        currentUser.role.name,
        draft.draftId,
        audioFile,
        durationSeconds,
        snapshot.uploadIdempotencyKey
    ) { sentBytes, totalBytes ->
        // Upload progress is posted back to the UI state from the app scope.
        appScope.launch {
            // This reads the current value when the write happens, so fields changed elsewhere
            // between progress callbacks are kept.
            createOrderAudioState.value = createOrderAudioState.value.copy(
                uploadProgressBytes = sentBytes,
                uploadTotalBytes = totalBytes
            )
        }
    }
    return backendRepository.processOrderAudioDraft(
        currentUser.login,
        currentUser.role.name,
        uploaded.draftId,
        snapshot.processIdempotencyKey
    )
}
