package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OfflineTestSessionRecorder

/**
 * The consent dialog opens (and the right drawer closes) only when the recorder may be offered.
 */
internal fun requestTestSessionConsent(
    availability: TestSessionRecorderAvailability,
    rightActionDrawerOpen: MutableState<Boolean>,
    showTestSessionConsentDialog: MutableState<Boolean>,
) {
    if (!availability.canOpenConsent) return
    rightActionDrawerOpen.value = false
    showTestSessionConsentDialog.value = true
}

/**
 * Resumes the local session the recorder keeps, with its counters, while every gate still holds.
 */
internal fun resumeLocalTestSession(
    recorder: OfflineTestSessionRecorder,
    testSessionFeatureEnabled: Boolean,
    isAuthorizedTestSessionActor: Boolean,
    isAllowlistedTestSessionScreen: Boolean,
    testSessionRecorderState: MutableState<TestSessionRecorderState>,
) {
    if (!testSessionFeatureEnabled || !isAuthorizedTestSessionActor || !isAllowlistedTestSessionScreen) return
    val snapshot = recorder.resume() ?: return
    testSessionRecorderState.value = startTestSessionRecorder(
        testSessionRecorderState.value.copy(
            elapsedSeconds = snapshot.elapsedSeconds,
            eventCount = snapshot.eventCount,
            screenshotCount = snapshot.screenshotCount,
            transportMessage = snapshot.message,
        ),
        isFeatureEnabled = testSessionFeatureEnabled,
        isAuthorizedTestActor = isAuthorizedTestSessionActor,
        isAllowlistedScreen = isAllowlistedTestSessionScreen,
    )
}

internal fun exportLocalTestSession(
    recorder: OfflineTestSessionRecorder,
    testSessionRecorderState: MutableState<TestSessionRecorderState>,
) {
    val snapshot = recorder.export()
    testSessionRecorderState.value = testSessionRecorderState.value.copy(
        transportMessage = snapshot?.message ?: "Nie udało się wyeksportować sesji testowej.",
    )
}
