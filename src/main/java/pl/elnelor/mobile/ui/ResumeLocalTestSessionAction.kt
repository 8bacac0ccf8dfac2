/*
 * Binds a recorder, three eligibility flags and the recorder state holder into a parameterless
 * callback that forwards them to resumeLocalTestSession. The booleans are copied when the object
 * is built. A later change in feature enablement, actor authorization or screen allowlisting is
 * therefore not seen until a new instance is created.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OfflineTestSessionRecorder

private class ResumeLocalTestSessionAction(
    private val recorder: OfflineTestSessionRecorder,
    private val testSessionFeatureEnabled: Boolean,
    private val isAuthorizedTestSessionActor: Boolean,
    private val isAllowlistedTestSessionScreen: Boolean,
    private val testSessionRecorderState: MutableState<TestSessionRecorderState>,
) : () -> Unit {
    override fun invoke() {
        resumeLocalTestSession(
            recorder = recorder,
            testSessionFeatureEnabled = testSessionFeatureEnabled,
            isAuthorizedTestSessionActor = isAuthorizedTestSessionActor,
            isAllowlistedTestSessionScreen = isAllowlistedTestSessionScreen,
            testSessionRecorderState = testSessionRecorderState,
        )
    }
}
