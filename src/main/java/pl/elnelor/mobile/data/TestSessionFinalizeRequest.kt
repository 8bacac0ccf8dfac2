/*
 * Carries the last event sequence and recorder state for closing a session, without validation.
 */
package pl.elnelor.mobile.data

data class TestSessionFinalizeRequest(
    val sessionId: String,
    val idempotencyKey: String,
    val finalEventSequence: Long,
    val recorderState: TestSessionRecorderWireState,
)
