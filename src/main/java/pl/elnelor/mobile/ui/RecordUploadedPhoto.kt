/*
 * Records one finished photo upload in three shared Compose states: the attachment URI, the
 * slot-to-photo-id map and a readable result line.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.WaterMeterProtocolUploadedPhoto

fun RecordUploadedPhoto(
    slot: WaterMeterPhotoSlot,
    uploaded: WaterMeterProtocolUploadedPhoto,
    uploadedPhotoUris: MutableState<Set<String>>,
    uploadedPhotoIds: MutableState<Map<String, String>>,
    uploadResults: MutableState<List<String>>
) {
    uploadedPhotoUris.value = uploadedPhotoUris.value + slot.attachment.uri.toString()
    // A later upload for the same slot id replaces the earlier photo id in the map.
    uploadedPhotoIds.value = uploadedPhotoIds.value + (slot.id to uploaded.photoId)
    uploadResults.value = uploadResults.value + "${slot.label}: ${uploaded.status} (${formatProtocolBytes(uploaded.sizeBytes)})"
}
