package pl.elnelor.mobile.ui

/**
 * Immutable snapshot of the recorder UI. Defaults start with recording off, no consent, zeroed
 * counters and empty identifiers, so updates go through copy().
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
