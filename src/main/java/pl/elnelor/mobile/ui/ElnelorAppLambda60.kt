/*
 * Bundles an optional open order, the user role, a title, issue-note and contact states, and a set
 * of change, save and navigation handlers. On every invoke it forwards them, followed by the
 * supplied Composer and Int, to elnelorAppIssues60.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.OpenOrderItem

/**
 * Captures the arguments of elnelorAppIssues60. A null openOrder is passed on unchanged.
 */
internal class ElnelorAppLambda60(
  private val openOrder: OpenOrderItem?,
  private val userRole: UserRole,
  private val title: String,
  private val issueNotesState: BuildingIssueNotesState,
  private val contactsState: BuildingContactsState,
  private val onBack: () -> Unit,
  private val onNoteChanged: (String) -> Unit,
  private val onPhotoAdd: (Boolean) -> Unit,
  private val onStatusChange: (String?) -> Unit,
  private val onPriorityChange: (String?) -> Unit,
  private val onAssigneeChange: (Int?) -> Unit,
  private val onSave: () -> Unit,
  private val onCancel: () -> Unit,
  private val onDelete: () -> Unit,
  private val onFilterChange: (String?) -> Unit,
  private val onRefresh: () -> Unit,
  private val onClose: () -> Unit,
  private val `$changed`: Int,
  private val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p0: Composer, p1: Int) {
    // Several handlers share a type: onStatusChange, onPriorityChange and onFilterChange all take
    // String?, and onBack, onSave, onCancel, onDelete, onRefresh and onClose are all () -> Unit. A
    // reordering would still compile but would send events to the wrong handler.
    elnelorAppIssues60(openOrder, userRole, title, issueNotesState,
        contactsState, onBack, onNoteChanged, onPhotoAdd, onStatusChange, onPriorityChange,
        onAssigneeChange, onSave, onCancel, onDelete, onFilterChange, onRefresh, onClose,
        `$changed`, `$changed1`, p0, p1)
  }
}
