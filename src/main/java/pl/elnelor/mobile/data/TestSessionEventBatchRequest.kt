/*
 * Bundles one session's events for upload, checked when the object is built.
 */
package pl.elnelor.mobile.data

data class TestSessionEventBatchRequest(
    val sessionId: String,
    val idempotencyKey: String,
    val batchSequence: Long,
    val recorderState: TestSessionRecorderWireState,
    val events: List<TestSessionEvent>,
) {
    init {
        require(sessionId.isNotBlank() && idempotencyKey.length in 12..160)
        require(batchSequence > 0L && events.isNotEmpty() && events.size <= 500)
        require(events.all { it.sessionId == sessionId })
        // Sequences must strictly increase, so [1, 3] passes while [2, 2] or [3, 1] throws.
        require(events.zipWithNext().all { (a, b) -> a.sequence < b.sequence })
    }
}
