/*
 * Carries the attachments uploaded for a visit note plus separate nullable local and server save
 * errors.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.UploadedReviewAttachment

data class SaveTechnicianVisitNoteResult(
    val uploadedAttachments: List<UploadedReviewAttachment>,
    val localSaveError: String?,
    val serverSaveError: String?
)
