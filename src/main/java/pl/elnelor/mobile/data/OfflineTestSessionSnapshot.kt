/*
 * A read-only session state: id, status, elapsed seconds, event, screenshot and pending-upload
 * counts, and a message.
 */
package pl.elnelor.mobile.data

data class OfflineTestSessionSnapshot(
    val sessionId: String,
    val status: String,
    val elapsedSeconds: Int,
    val eventCount: Int,
    val screenshotCount: Int,
    val pendingUploadCount: Int,
    val message: String
)
