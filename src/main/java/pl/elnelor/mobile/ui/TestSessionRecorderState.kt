/*
 * Models a consent-gated test-session recorder with a visible indicator as an immutable state
 * value that pure functions read and copy. Availability checks pick the first unmet precondition
 * and its message, and presentation turns mode plus availability into a button label, enabled flag
 * and supporting text. Begin moves to STARTING with zeroed counters. Activation after the remote
 * session is created stores server identifiers and moves to RECORDING. Fail-close pauses only a
 * recording session, and stop moves to STOPPED. Capture, finalize and export gates read the same
 * state to decide whether each step may go ahead.
 */
package pl.elnelor.mobile.ui

/**
 * Every field has a default, so the no-argument instance is OFF, without consent and with every
 * indicator flag false except visible. Empty strings stand for "no value", and the gates test them
 * with isBlank rather than null.
 */
data class TestSessionRecorderState(
    val mode: TestSessionRecorderMode = TestSessionRecorderMode.OFF,
    val consentGranted: Boolean = false,
    val visible: Boolean = true,
    val indicatorVisible: Boolean = false,
    val timerVisible: Boolean = false,
    val eventCountVisible: Boolean = false,
    val screenshotCountVisible: Boolean = false,
    val elapsedSeconds: Int = 0,
    val eventCount: Int = 0,
    val screenshotCount: Int = 0,
    val failClosedReason: TestSessionFailClosedReason? = null,
    val remoteSessionId: String = "",
    val lastServerStatus: String = "",
    val lastCorrelationId: String = "",
    val transportMessage: String? = null,
    val transportLoading: Boolean = false,
    val pendingFinalizeIdempotencyKey: String = ""
)

/**
 * Conditions are checked in a fixed order and the first failing one supplies the message. With
 * both the feature off and the actor unauthorized, only the feature message is shown. Only when
 * all four hold can consent open, and then disabledMessage keeps its default.
 */
fun resolveTestSessionRecorderAvailability(
    featureEnabled: Boolean,
    authorizedTestActor: Boolean,
    allowlistedScreen: Boolean,
    transportReady: Boolean
): TestSessionRecorderAvailability = when {
    !featureEnabled -> TestSessionRecorderAvailability(
        canOpenConsent = false,
        disabledMessage = "Test sesji jest wyłączony w tym wydaniu."
    )
    !authorizedTestActor -> TestSessionRecorderAvailability(
        canOpenConsent = false,
        disabledMessage = "Test sesji wymaga uprawnionej roli testowej."
    )
    !allowlistedScreen -> TestSessionRecorderAvailability(
        canOpenConsent = false,
        disabledMessage = "Test sesji jest dostępny tylko na ekranie testowym."
    )
    !transportReady -> TestSessionRecorderAvailability(
        canOpenConsent = false,
        disabledMessage = "Serwer testowy nie jest gotowy. Brak uploadu i kolejki oczekującej."
    )
    else -> TestSessionRecorderAvailability(canOpenConsent = true)
}

/**
 * In OFF and STOPPED, a transportMessage takes precedence over the availability message. RECORDING
 * is the only mode enabled regardless of availability. For example, 12 elapsed seconds, 3 events
 * and 1 screenshot give the label "TEST 12s | E 3 | Z 1".
 */
fun testSessionRecorderActionPresentation(
    state: TestSessionRecorderState,
    availability: TestSessionRecorderAvailability
): TestSessionRecorderActionPresentation = when (state.mode) {
    TestSessionRecorderMode.OFF -> TestSessionRecorderActionPresentation(
        label = "Test",
        enabled = availability.canOpenConsent,
        recording = false,
        supportingMessage = state.transportMessage ?: availability.disabledMessage
    )
    // The counts in this label are fixed at zero, and only the elapsed seconds change.
    TestSessionRecorderMode.STARTING -> TestSessionRecorderActionPresentation(
        label = "LACZENIE ${state.elapsedSeconds}s | E 0 | Z 0",
        enabled = false,
        recording = false,
        supportingMessage = state.transportMessage ?: "Tworzenie sesji testowej."
    )
    TestSessionRecorderMode.RECORDING -> TestSessionRecorderActionPresentation(
        label = "TEST ${state.elapsedSeconds}s | E ${state.eventCount} | Z ${state.screenshotCount}",
        enabled = true,
        recording = true,
        supportingMessage = state.transportMessage
    )
    // Without a recorded reason, the supporting text falls back to a generic paused message.
    TestSessionRecorderMode.PAUSED_INDICATOR_LOST -> TestSessionRecorderActionPresentation(
        label = "Test wstrzymany",
        enabled = false,
        recording = false,
        supportingMessage = state.failClosedReason
            ?.let { "Test wstrzymany: ${it.userMessage()}" }
            ?: "Test wstrzymany dla bezpieczeństwa."
    )
    TestSessionRecorderMode.STOPPED -> TestSessionRecorderActionPresentation(
        label = "Test zatrzymany",
        enabled = availability.canOpenConsent,
        recording = false,
        supportingMessage = state.transportMessage ?: availability.disabledMessage
    )
}

/**
 * As an expression over the enum, this when must cover every reason, so adding a reason requires a
 * branch here.
 */
private fun TestSessionFailClosedReason.userMessage(): String = when (this) {
    TestSessionFailClosedReason.VISIBILITY_LOST -> "brak widocznego wskaźnika"
    TestSessionFailClosedReason.REDACTION_UNPROVEN -> "niepotwierdzona redakcja"
    TestSessionFailClosedReason.CONSENT_REVOKED -> "cofnięta zgoda"
    TestSessionFailClosedReason.ROLE_REVOKED -> "utracona rola testowa"
    TestSessionFailClosedReason.QUOTA_EXCEEDED -> "limit sesji"
    TestSessionFailClosedReason.BACKGROUND -> "aplikacja w tle"
    TestSessionFailClosedReason.LOGOUT -> "wylogowanie"
    TestSessionFailClosedReason.AUTH_EXPIRED -> "wygasła autoryzacja"
    TestSessionFailClosedReason.PROCESS_RESTART -> "restart aplikacji"
    TestSessionFailClosedReason.ACCOUNT_SWITCH -> "zmiana konta"
    TestSessionFailClosedReason.FATAL_UI_STATE -> "błąd interfejsu"
}

/**
 * Every check must pass. Bounds are required, and must be normalized, only for CONTROL_OBSCURED,
 * so other event types pass with null bounds.
 */
fun isValidImeGeometryEvent(event: TestSessionImeGeometryEvent): Boolean =
    event.eventType in setOf("IME_OPENED", "IME_CLOSED", "IME_INSETS_CHANGED", "CONTROL_OBSCURED") &&
        event.imeVisibility in setOf("OPEN", "CLOSED") &&
        event.orientation in setOf("PORTRAIT", "LANDSCAPE") &&
        event.windowWidthPx > 0 &&
        event.windowHeightPx > 0 &&
        event.focusedSemanticId.isNotBlank() &&
        event.focusedSemanticType.isNotBlank() &&
        event.screenContext in setOf("TEST_RECORDER", "TEST_CASE", "TEST_RESULT", "SAFE_APP_SURFACE") &&
        event.redactionVersion.isNotBlank() &&
        (event.eventType != "CONTROL_OBSCURED" || event.obscuredControlBounds?.isNormalized() == true)

/**
 * Coordinates are inclusive in 0..1, but the ordering is strict. For example, left 0.2 with right
 * 0.2 is rejected as a zero-width box.
 */
private fun NormalizedBounds.isNormalized(): Boolean =
    left in 0f..1f &&
        top in 0f..1f &&
        right in 0f..1f &&
        bottom in 0f..1f &&
        left < right &&
        top < bottom

/**
 * Any failed gate, including missing consent, returns the input unchanged. Unlike begin, this
 * function keeps the existing counters and elapsed time, and it does not check the current mode.
 */
fun startTestSessionRecorder(
    state: TestSessionRecorderState,
    isFeatureEnabled: Boolean,
    isAuthorizedTestActor: Boolean,
    isAllowlistedScreen: Boolean
): TestSessionRecorderState {
    if (!isFeatureEnabled || !isAuthorizedTestActor || !isAllowlistedScreen || !state.consentGranted) {
        return state
    }
    return state.copy(
        mode = TestSessionRecorderMode.RECORDING,
        visible = true,
        indicatorVisible = true,
        timerVisible = true,
        eventCountVisible = true,
        screenshotCountVisible = true,
        failClosedReason = null
    )
}

/**
 * Uses the same gates as start, but enters STARTING and resets elapsed time and both counters to
 * zero.
 */
fun beginTestSessionRecorder(
    state: TestSessionRecorderState,
    isFeatureEnabled: Boolean,
    isAuthorizedTestActor: Boolean,
    isAllowlistedScreen: Boolean
): TestSessionRecorderState {
    if (!isFeatureEnabled || !isAuthorizedTestActor || !isAllowlistedScreen || !state.consentGranted) {
        return state
    }
    return state.copy(
        mode = TestSessionRecorderMode.STARTING,
        visible = true,
        indicatorVisible = true,
        timerVisible = true,
        eventCountVisible = true,
        screenshotCountVisible = true,
        elapsedSeconds = 0,
        eventCount = 0,
        screenshotCount = 0,
        failClosedReason = null
    )
}

/**
 * A blank id returns the state untouched, so mode and transportLoading stay as they were. Because
 * all three flags are passed as true, only consent can still block. Without consent, the
 * identifiers are stored but the mode does not change.
 */
fun activateTestSessionRecorderAfterCreate(
    state: TestSessionRecorderState,
    remoteSessionId: String,
    serverStatus: String,
    correlationId: String
): TestSessionRecorderState {
    if (remoteSessionId.isBlank()) return state
    return startTestSessionRecorder(
        state.copy(
            remoteSessionId = remoteSessionId,
            lastServerStatus = serverStatus,
            lastCorrelationId = correlationId,
            transportLoading = false
        ),
        isFeatureEnabled = true,
        isAuthorizedTestActor = true,
        isAllowlistedScreen = true
    )
}

/**
 * Builds a fresh default state, dropping consent, counters and remoteSessionId. Only the message
 * survives, and OFF presentation shows it ahead of the availability text.
 */
fun returnTestSessionRecorderToNeutral(message: String): TestSessionRecorderState =
    TestSessionRecorderState(transportMessage = message)

/**
 * After a fail-close, these flags are false, so capture is refused on visibility as well as on
 * mode.
 */
fun testSessionRecorderCanCapture(state: TestSessionRecorderState): Boolean =
    state.mode == TestSessionRecorderMode.RECORDING &&
        state.consentGranted &&
        state.visible &&
        state.indicatorVisible &&
        state.timerVisible &&
        state.eventCountVisible &&
        state.screenshotCountVisible

/**
 * A pending transport call blocks finalizing, which keeps a second finalize from starting while
 * one is in flight.
 */
fun testSessionRecorderCanFinalize(state: TestSessionRecorderState): Boolean =
    state.mode == TestSessionRecorderMode.RECORDING &&
        state.remoteSessionId.isNotBlank() &&
        !state.transportLoading

/**
 * Export is allowed only after stop, which leaves remoteSessionId in place for this check.
 */
fun testSessionRecorderCanExport(state: TestSessionRecorderState): Boolean =
    state.mode == TestSessionRecorderMode.STOPPED &&
        state.remoteSessionId.isNotBlank() &&
        !state.transportLoading

/**
 * Only RECORDING is paused. Any other mode, including an already paused one, is returned
 * unchanged, so the first reason is kept. The visible flag stays true.
 */
fun failCloseTestSessionRecorder(
    state: TestSessionRecorderState,
    reason: TestSessionFailClosedReason
): TestSessionRecorderState =
    if (state.mode == TestSessionRecorderMode.RECORDING) {
        state.copy(
            mode = TestSessionRecorderMode.PAUSED_INDICATOR_LOST,
            indicatorVisible = false,
            timerVisible = false,
            eventCountVisible = false,
            screenshotCountVisible = false,
            failClosedReason = reason
        )
    } else {
        state
    }

/**
 * Applies from any mode without checks. It keeps counters, consent, remoteSessionId and any
 * failClosedReason.
 */
fun stopTestSessionRecorder(state: TestSessionRecorderState): TestSessionRecorderState =
    state.copy(
        mode = TestSessionRecorderMode.STOPPED,
        indicatorVisible = false,
        timerVisible = false,
        eventCountVisible = false,
        screenshotCountVisible = false
    )
