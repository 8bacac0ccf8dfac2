/*
 * Holds one mail command result as immutable values; preview, attachment and dry-run fields
 * default to empty, zero or false when not given.
 */
package pl.elnelor.mobile.data

/**
 * Generated equality compares every field, so two responses differing only in dryRun are unequal.
 */
data class MailCommandResponse(
    val status: String,
    val recipientEmail: String,
    val orderId: String,
    val approvalId: String,
    val sendIdempotencyKey: String,
    val mailLogId: String,
    val error: String,
    /** URL podglądu zlecenia; domyślnie pusty string. */
    val previewUrl: String = "",
    /** Metadane załącznika. */
    val attachmentFileName: String = "",
    val attachmentContentType: String = "",
    val attachmentSha256: String = "",
    val sizeBytes: Long = 0L,
    val dryRun: Boolean = false
)
