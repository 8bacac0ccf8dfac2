/*
 * Value holder for a technician note form: text fields, save mode, selected and uploaded
 * attachments, and save and upload status.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.SelectedReviewAttachment
import pl.elnelor.mobile.data.UploadedReviewAttachment

/**
 * Defaults describe an empty form: no mode chosen, not saving, and null progress, status, message
 * and error.
 */
data class TechnicianNoteState(
    val saveMode: TechnicianSaveMode = TechnicianSaveMode.UNSELECTED,
    val workingTime: String = "",
    val material: String = "",
    val findings: String = "",
    val workDone: String = "",
    val cashCollected: String = "",
    val invoiceData: String = "",
    val photosInfo: String = "",
    val selectedAttachments: List<SelectedReviewAttachment> = emptyList(),
    val uploadedAttachments: List<UploadedReviewAttachment> = emptyList(),
    val saving: Boolean = false,
    val uploadProgress: Float? = null,
    val uploadStatus: String? = null,
    val saveMessage: String? = null,
    val saveError: String? = null,
)
