/*
 * Carries a feedback note to submit, with an optional attachment sent as Base64 with its name and
 * type.
 */
package pl.elnelor.mobile.data

data class FeedbackNotePayload(
    val submittedBy: String,
    val submittedRole: String,
    val contextLabel: String,
    val contextRef: String,
    val noteText: String,
    val appVersion: String,
    val attachmentName: String = "",
    val attachmentMimeType: String = "",
    val attachmentBase64: String = "",
)
