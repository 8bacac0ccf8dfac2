/*
 * Holds an attachment's names, relative path, download URL and byte size.
 */
package pl.elnelor.mobile.data

data class UploadedReviewAttachment(
    val originalName: String,
    val storedName: String,
    val relativePath: String,
    val downloadUrl: String,
    val sizeBytes: Long
)
