/*
 * Wraps a screenshot whose constructor checks the name, type, size, redaction flags and content
 * signature, and exposes a SHA-256 digest.
 */
package pl.elnelor.mobile.data

import java.io.IOException
import java.security.NoSuchAlgorithmException

data class TestSessionRedactedScreenshot(
    val fileName: String, val mimeType: String, val bytes: ByteArray,
    val redactionVersion: String = "test-session-redaction-v1",
    val redactionApplied: Boolean = true,
    val captureSource: String = "APP_WINDOW_REDACTED_ONLY",
) {
    init {
        // Allows 1 to 120 letters, digits, dots, underscores or hyphens, so slashes fail.
        require(Regex("[A-Za-z0-9._-]{1,120}").matches(fileName))
        require(mimeType in TEST_SESSION_ALLOWED_MIME)
        // At most 5 MiB per screenshot
        require(bytes.isNotEmpty() && bytes.size <= 5242880)
        require(redactionApplied && redactionVersion.isNotBlank())
        // Only the default capture source passes.
        require(captureSource == "APP_WINDOW_REDACTED_ONLY")
        require(hasExpectedMagic(mimeType, bytes)) { "Nieprawidlowy format zrzutu testowego." }
    }
    /**
     * The digest is recomputed from the bytes on each read.
     */
    @get:Throws(IOException::class, NoSuchAlgorithmException::class)
    val sha256: String get() = sha256Hex(bytes)
}
