package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState

fun UpdateUploadProgress(
    total: Long,
    sent: Long,
    index: Int,
    pendingPhotos: List<WaterMeterPhotoSlot>,
    progress: MutableState<Float>
) {
    // A zero total counts the photo as unstarted. Example: photo 2 of 4, half sent, gives 0.10 +
    // (1.5/4)*0.60 = 0.325.
    val fraction = if (total > 0L) sent.toFloat() / total.toFloat() else 0f
    // Photo uploads fill the range from 10% to 70% of the overall progress.
    progress.value = (
        0.10f +
            ((index + fraction) / pendingPhotos.size.coerceAtLeast(1).toFloat()) * 0.60f
        )
}
