/*
 * Holds a PDF's bytes with its name, SHA-256 string and size.
 */
package pl.elnelor.mobile.data

data class GuardedPdfPreview(
    val fileName: String,
    val bytes: ByteArray,
    val sha256: String,
    val sizeBytes: Long,
)
