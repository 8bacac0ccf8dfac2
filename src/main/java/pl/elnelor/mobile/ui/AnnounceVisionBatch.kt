/*
 * Posts a one-based batch counter into the shared status state, so batch index 0 of 3 shows 1/3.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

fun announceVisionBatch(
    batchIndex: Int,
    visionBatches: List<List<Pair<WaterMeterPhotoSlot, String>>>,
    statusMessage: MutableState<String?>
) {
    statusMessage.value = "Analizuję zdjęcia ${batchIndex + 1}/${visionBatches.size}..."
}
