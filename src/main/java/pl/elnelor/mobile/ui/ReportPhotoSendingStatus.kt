/*
 * Sets a status line naming the photo now being uploaded.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

fun ReportPhotoSendingStatus(
    index: Int,
    pendingPhotos: List<WaterMeterPhotoSlot>,
    slot: WaterMeterPhotoSlot,
    statusMessage: MutableState<String?>
) {
    // Index 0 of 3 photos reads 1/3.
    statusMessage.value = "Wysyłam zdjęcie ${index + 1}/${pendingPhotos.size}: ${slot.label}"
}
