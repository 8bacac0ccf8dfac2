/*
 * Uploads the attachments the technician picked for an order and reflects every stage in
 * observable Compose state. A progress callback writes each upload step into the state. On
 * success, the new files are merged with earlier uploads and the selection is emptied. On failure,
 * only the error text is set. The selected and uploaded lists are left unchanged, so the same
 * files remain selected.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem

/**
 * Sends the selected files, streaming progress into stateValue; success or failure always clears
 * saving and the progress fields.
 */
internal suspend fun uploadNoteAttachments(
    context: Context,
    repository: BackendRepository,
    item: OpenOrderItem,
    user: DemoUser,
    state: TechnicianNoteState,
    stateValue: MutableState<TechnicianNoteState>,
) {
    // Any exception from the upload, whatever its type, is routed to the failure branch rather
    // than propagated.
    runCatching {
        // The progress callback copies the current stateValue.value rather than the captured
        // state, so each update builds on the latest value.
        uploadSelectedAttachments(
            context,
            repository,
            item.id,
            user.displayName,
            user.role.label,
            state.selectedAttachments,
        ) { progress: Float, message: String ->
            stateValue.value = stateValue.value.copy(
                uploadProgress = progress,
                uploadStatus = message,
            )
        }
    }.onSuccess { newUploads ->
        // Deduplicate by relative path, falling back to the stored name.
        val mergedUploads = (state.uploadedAttachments + newUploads)
            .distinctBy { it.relativePath.ifBlank { it.storedName } }
        // The merge starts from the state snapshot passed in, and distinctBy keeps the first
        // match, so older entries win. For example, old [a.pdf] plus new [a.pdf, b.jpg] gives two
        // files, yet the message still reports 2 new ones.
        stateValue.value = stateValue.value.copy(
            saving = false,
            uploadProgress = null,
            uploadStatus = null,
            selectedAttachments = emptyList(),
            uploadedAttachments = mergedUploads,
            saveMessage = "Wysłano pliki: ${newUploads.size}",
            saveError = null,
        )
    }.onFailure { error ->
        stateValue.value = stateValue.value.copy(
            saving = false,
            uploadProgress = null,
            uploadStatus = null,
            saveMessage = null,
            saveError = error.message ?: "Nie udało się wysłać plików",
        )
    }
}
