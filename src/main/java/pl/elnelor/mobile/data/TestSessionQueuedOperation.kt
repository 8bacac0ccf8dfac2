/*
 * Turns a client call into a stored object so the offline queue can run it later. Each variant
 * forwards its captured fields to one client method and returns that method's result unchanged.
 */
package pl.elnelor.mobile.data

interface TestSessionQueuedOperation {
    fun execute(client: TestSessionClient): TestSessionOperationResult

    data class Events(
        val request: TestSessionEventBatchRequest,
    ) : TestSessionQueuedOperation {
        override fun execute(client: TestSessionClient): TestSessionOperationResult =
            client.appendEvents(request)
    }

    /**
     * The idempotency key is fixed when the operation is built. A retry after a failed flush sends
     * the same key again.
     */
    data class Screenshot(
        val sessionId: String,
        val idempotencyKey: String,
        val recorderState: TestSessionRecorderWireState,
        val screenshot: TestSessionRedactedScreenshot,
    ) : TestSessionQueuedOperation {
        override fun execute(client: TestSessionClient): TestSessionOperationResult =
            client.uploadScreenshot(sessionId, idempotencyKey, recorderState, screenshot)
    }
}
