/*
 * Shows the controls for recording an audio order intake inside a FlowRow. It decides which
 * buttons appear only from the passed state and sends each click to a callback supplied by the
 * caller, keeping no state of its own. The start and stop buttons follow two boolean flags on the
 * state. The READY_TO_SEND phase adds play, record-again, send and delete, while NEEDS_REVIEW
 * shows only delete. Each condition is a separate if, so several groups show together whenever the
 * state makes more than one true.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.CreateOrderAudioIntakeState
import pl.elnelor.mobile.data.CreateOrderAudioPhase

@Composable
internal fun FlowRowScope.CreateOrderAudioIntakeButtons(
    state: CreateOrderAudioIntakeState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPlay: () -> Unit,
    onRecordAgain: () -> Unit,
    onSendForRecognition: () -> Unit,
    onDelete: () -> Unit,
) {
    // Whether recording may start or stop comes ready-made from the state; this composable never
    // works it out from the phase.
    if (state.canStartRecording) {
        Button(onClick = onStart) {
            // The icon has no content description because the Text beside it in the same button
            // holds the label.
            Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(" Mów")
        }
    }
    if (state.canStopRecording) {
        Button(onClick = onStop) {
            Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(" Stop")
        }
    }
    if (state.phase == CreateOrderAudioPhase.READY_TO_SEND) {
        // Playback is disabled while the recording is already playing
        OutlinedButton(
            onClick = onPlay,
            enabled = !state.playing,
        ) {
            Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
            // The label follows state.playing, so during playback the disabled button shows a
            // different word instead of the play label.
            Text(if (state.playing) " Odtwarzanie" else " Odtwórz")
        }
        OutlinedButton(onClick = onRecordAgain) {
            Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(" Nagraj ponownie")
        }
        // Sending is the only filled Button in this phase, which gives it the most emphasis next
        // to the outlined and text buttons.
        Button(onClick = onSendForRecognition) {
            Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(" Wyślij do rozpoznania")
        }
        TextButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(" Usuń nagranie")
        }
    }
    // In NEEDS_REVIEW the recording can only be deleted, through the same onDelete callback used
    // in READY_TO_SEND.
    if (state.phase == CreateOrderAudioPhase.NEEDS_REVIEW) {
        TextButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(" Usuń nagranie")
        }
    }
}
