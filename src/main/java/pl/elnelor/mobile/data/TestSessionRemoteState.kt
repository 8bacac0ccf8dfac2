/*
 * Groups the session id, status strings, counts, bytes used and a correlation id.
 */
package pl.elnelor.mobile.data

data class TestSessionRemoteState(
    val sessionId: String, val operationStatus: String, val status: String,
    val eventCount: Int, val screenshotCount: Int, val bytesUsed: Long, val correlationId: String
)
