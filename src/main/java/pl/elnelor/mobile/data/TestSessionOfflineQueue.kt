/*
 * Holds queued operations in arrival order and replays them against a client on flush. Work that
 * fails stays queued for the next flush.
 */
package pl.elnelor.mobile.data

import kotlin.collections.ArrayDeque

class TestSessionOfflineQueue {
    private val queued = ArrayDeque<TestSessionQueuedOperation>()

    fun enqueue(operation: TestSessionQueuedOperation) {
        queued.addLast(operation)
    }

    fun size(): Int = queued.size

    fun flush(client: TestSessionClient): List<TestSessionOperationResult> {
        val results = mutableListOf<TestSessionOperationResult>()
        while (queued.isNotEmpty()) {
            // The head is read first and removed only after execute returns. An operation that
            // throws TestSessionApiException therefore stays at the front and stops the loop,
            // leaving it and everything after it queued.
            val operation = queued.first()
            try {
                results += operation.execute(client)
                queued.removeFirst()
            } catch (e: TestSessionApiException) {
                break
            }
        }
        return results
    }
}
