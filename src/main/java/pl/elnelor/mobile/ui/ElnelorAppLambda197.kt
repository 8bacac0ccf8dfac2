/*
 * Packs an open order with its optional building and review, the user role, repository, panel
 * registry, several screen states, texts, flags and many handlers, plus five Int values `$changed`
 * to `$changed4`, into one object that can be invoked later with a Composer and an Int. Each
 * invocation forwards every stored value, in declaration order, followed by those two arguments,
 * to elnelorAppContent197. Nothing is read, checked or changed in between, so the same captured
 * values reach the target on every call.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.ReviewItem

/**
 * Holds every argument of elnelorAppContent197 so the same call can be made again later with
 * the same values. Invoking it does nothing else, and every field is set once at construction.
 */
internal class ElnelorAppLambda197(
  private val openOrder: OpenOrderItem,
  private val building: BuildingItem?,
  private val userRole: UserRole,
  private val label: String,
  private val detail: String,
  private val repository: BackendRepository,
  private val selectedIndex: Int,
  private val registry: ContextualActionPanelRegistry,
  private val onAction: () -> Unit,
  private val noteState: TechnicianNoteState,
  private val review: ReviewItem?,
  private val onDismiss: () -> Unit,
  private val onConfirm: () -> Unit,
  private val onEdit: () -> Unit,
  private val onDelete: () -> Unit,
  private val isEditable: Boolean,
  private val isSaving: Boolean,
  private val assetsState: BuildingAssetsState,
  private val contactsState: BuildingContactsState,
  private val onAssetSelected: (Int) -> Unit,
  private val onContactSelected: (Int) -> Unit,
  private val onOpenMap: () -> Unit,
  private val onOpenPhotos: () -> Unit,
  private val onOpenNotes: () -> Unit,
  private val onOpenHistory: () -> Unit,
  private val showHeader: Boolean,
  private val showFooter: Boolean,
  private val footerText: String,
  private val onFooterClick: () -> Unit,
  private val headerText: String,
  private val isLoading: Boolean,
  private val onRefresh: () -> Unit,
  private val onBack: () -> Unit,
  private val onClose: () -> Unit,
  private val onStatusChanged: (String) -> Unit,
  private val onSubmit: (String, String?) -> Unit,
  private val onRetry: () -> Unit,
  private val onFilterChanged: (String) -> Unit,
  private val onSortChanged: (String) -> Unit,
  private val onSearchChanged: (String) -> Unit,
  private val onSearchClear: () -> Unit,
  private val onPageNext: () -> Unit,
  private val onPagePrev: () -> Unit,
  private val onRowClick: () -> Unit,
  private val onItemChanged: (Int) -> Unit,
  private val onCancel: () -> Unit,
  private val onReset: () -> Unit,
  private val `$changed`: Int,
  private val `$changed1`: Int,
  private val `$changed2`: Int,
  private val `$changed3`: Int,
  private val `$changed4`: Int,
) : Function2<Composer, Int, Unit> {
  // The Composer and Int received here are never stored; they are appended as the last two
  // arguments, so repeated invocations reuse the same captured values with whichever Composer is
  // supplied.
  public override fun invoke(p0: Composer, p1: Int) {
    // Arguments must stay in the target's parameter order. Many neighbours share a type: label and
    // detail are both String, and onDismiss, onConfirm, onEdit and onDelete are all () -> Unit. A
    // swap would still compile but would wire the wrong text or handler. Nullable building and
    // review are passed on as they are, with no defaulting.
    elnelorAppContent197(openOrder,
        building, userRole, label, detail, repository, selectedIndex, registry, onAction, noteState,
        review, onDismiss, onConfirm, onEdit, onDelete, isEditable, isSaving, assetsState,
        contactsState, onAssetSelected, onContactSelected, onOpenMap, onOpenPhotos, onOpenNotes,
        onOpenHistory, showHeader, showFooter, footerText, onFooterClick, headerText, isLoading,
        onRefresh, onBack, onClose, onStatusChanged, onSubmit, onRetry, onFilterChanged,
        onSortChanged, onSearchChanged, onSearchClear, onPageNext, onPagePrev, onRowClick,
        onItemChanged, onCancel, onReset, `$changed`, `$changed1`, `$changed2`, `$changed3`,
        `$changed4`, p0, p1)
  }
}
