/*
 * Describes a chosen attachment by Uri, display name, byte size and nullable MIME type.
 */
package pl.elnelor.mobile.data

import android.net.Uri

data class SelectedReviewAttachment(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val mimeType: String?,
)
