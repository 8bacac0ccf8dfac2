/*
 * Uploads pending water-meter photos one at a time, in list order, through the repository. Status
 * text and result recording run on the main dispatcher, before and after each upload.
 * Byte-progress callbacks update the progress state through the given scope.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.BackendRepository

suspend fun uploadWaterMeterPhotos(
    pendingPhotos: List<WaterMeterPhotoSlot>,
    backendRepository: BackendRepository,
    context: Context,
    requesterLogin: String,
    requesterRole: String,
    protocolId: String,
    statusMessage: MutableState<String?>,
    draftIdempotencyKey: MutableState<String>,
    scope: CoroutineScope,
    uploadProgress: MutableState<Float>,
    uploadedPhotoUrisState: MutableState<Set<String>>,
    uploadedPhotoBackendIds: MutableState<Map<String, String>>,
    uploadResults: MutableState<List<String>>
) {
    pendingPhotos.forEachIndexed { index, slot ->
        withContext(Dispatchers.Main) {
            ReportPhotoSendingStatus(index, pendingPhotos, slot, statusMessage)
        }
        // The idempotency key joins the draft key and the slot id, so draft key K and slot 7 give
        // K-upload-7 on every attempt.
        val uploaded = backendRepository.uploadWaterMeterProtocolPhoto(
            context = context,
            requesterLogin = requesterLogin,
            requesterRole = requesterRole,
            protocolId = protocolId,
            photoStage = slot.photoStage,
            idempotencyKey = "${draftIdempotencyKey.value}-upload-${slot.id}",
            attachment = slot.attachment
        ) { uploadedBytes, totalBytes ->
            scope.launch {
                // Each callback launches a separate coroutine, so a progress update may land after
                // the next photo has started.
                UpdateUploadProgress(totalBytes, uploadedBytes, index, pendingPhotos, uploadProgress)
            }
        }
        withContext(Dispatchers.Main) {
            RecordUploadedPhoto(slot, uploaded, uploadedPhotoUrisState, uploadedPhotoBackendIds, uploadResults)
        }
    }
}
