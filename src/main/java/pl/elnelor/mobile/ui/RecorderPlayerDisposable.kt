/*
 * Compose effect result that releases the voice-intake recorder and the order-creation audio
 * recorder and player when disposed.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

class RecorderPlayerDisposable(
    private val voiceIntakeRecorder: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>,
    private val createOrderAudioRecorder: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>,
    private val createOrderAudioPlayer: androidx.compose.runtime.MutableState<android.media.MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Each holder is released and then set to null, so empty holders are skipped and no
        // released instance stays reachable through the state.
        voiceIntakeRecorder.value?.release()
        voiceIntakeRecorder.value = null
        createOrderAudioRecorder.value?.release()
        createOrderAudioRecorder.value = null
        createOrderAudioPlayer.value?.release()
        createOrderAudioPlayer.value = null
    }
}
