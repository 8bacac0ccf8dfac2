/*
 * Shows the technician form as a lazy list entry only while a shared expanded flag is true, and
 * composes nothing otherwise. On each composition it builds the existing field values from the
 * order item and the pending review item, if any. It also checks whether the user's role may edit
 * assignments. It passes these to TechnicianFormCard together with the note state and the
 * callbacks. The caller owns the expanded flag as a MutableState, so toggling it elsewhere
 * recomposes this item.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

/** List item showing the technician form while its section is expanded. */
internal class TechnicianFormItem(
    private val noteState: TechnicianNoteState,
    private val autoApproveOnSave: Boolean,
    private val item: OpenOrderItem,
    private val pendingReviewItem: ReviewItem?,
    private val role: UserRole,
    private val onNoteChange: (TechnicianNoteState) -> Unit,
    private val onDictationRequest: (TechnicianInputField) -> Unit,
    private val onAttachmentsRequest: () -> Unit,
    private val onCameraCaptureRequest: () -> Unit,
    private val onVideoCaptureRequest: () -> Unit,
    private val onUploadFiles: () -> Unit,
    private val onSaveVisitNote: () -> Unit,
    private val onSave: () -> Unit,
    private val showTechnicianFormSection: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading .value inside the composable subscribes this item to the state, so flipping the
        // flag outside runs invoke again. When the flag is false, the list entry stays but renders
        // empty.
        if (showTechnicianFormSection.value
        ) {
            // The existing values and the EDIT_ASSIGNMENT permission are recomputed on every
            // recomposition rather than remembered. pendingReviewItem may be null and is handed
            // over as is. All arguments are positional, so their order must match
            // TechnicianFormCard's parameters.
            TechnicianFormCard(
                this.noteState,
                autoApproveOnSave,
                buildExistingTechnicianFieldValues(this.item, pendingReviewItem),
                    AccessMatrix.can(role, Feature.EDIT_ASSIGNMENT),
                this.onNoteChange,
                this.onDictationRequest,
                this.onAttachmentsRequest,
                this.onCameraCaptureRequest,
                this.onVideoCaptureRequest,
                this.onUploadFiles,
                this.onSaveVisitNote,
                this.onSave
            )
        }
    }
}
