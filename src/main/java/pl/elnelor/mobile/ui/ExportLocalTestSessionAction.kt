/*
 * Wraps exportLocalTestSession in a zero-argument function object, binding the recorder and its
 * state holder at construction so each call exports with them.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OfflineTestSessionRecorder

private class ExportLocalTestSessionAction(
    private val recorder: OfflineTestSessionRecorder,
    private val testSessionRecorderState: MutableState<TestSessionRecorderState>,
) : () -> Unit {
    override fun invoke() {
        exportLocalTestSession(recorder, testSessionRecorderState)
    }
}
