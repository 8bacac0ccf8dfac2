/*
 * Defines the operations on an offline test session: starting, pausing with a fail-closed reason,
 * resuming, stopping, exporting and deleting it, recording safe clicks, capturing redacted PNG
 * diagnostics with their redaction version, and restoring after a process restart.
 */
package pl.elnelor.mobile.data

import pl.elnelor.mobile.ui.TestSessionFailClosedReason

interface OfflineTestSessionRecorder {
    /**
     * The interface has no getters, so every call hands back the session state as a nullable
     * snapshot.
     */
    fun start(): OfflineTestSessionSnapshot?
    fun pause(reason: TestSessionFailClosedReason): OfflineTestSessionSnapshot?
    fun resume(): OfflineTestSessionSnapshot?
    fun stop(): OfflineTestSessionSnapshot?
    fun export(): OfflineTestSessionSnapshot?
    fun delete(): OfflineTestSessionSnapshot?

    fun recordSafeClick(): OfflineTestSessionSnapshot?
    fun captureRedactedDiagnostic(redactedPng: ByteArray, redactionVersion: String): OfflineTestSessionSnapshot?
    fun restoreAfterProcessRestart(): OfflineTestSessionSnapshot?
}
