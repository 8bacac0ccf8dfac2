package pl.elnelor.mobile.data

/**
 * The body of the session create call; consentAtIso goes out as "consentAt".
 */
data class TestSessionCreateRequest(
    val idempotencyKey: String,
    val clientSessionId: String,
    val testCaseId: String,
    val consentAtIso: String,
    val testEnvironment: String,
    val recorderState: TestSessionRecorderWireState,
)
