/*
 * Holds one saved feedback note: sender, role, context, note text, app version and attachment
 * download link.
 */
package pl.elnelor.mobile.data

data class FeedbackItem(
    val fileName: String,
    val savedAt: String,
    val submittedBy: String,
    val submittedRole: String,
    val contextLabel: String,
    val contextRef: String,
    val noteText: String,
    val appVersion: String,
    val attachmentFileName: String,
    val attachmentDownloadUrl: String,
)
