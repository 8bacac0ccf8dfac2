/*
 * Holds a completed order, role, two texts, repository, selection index, panel registry and
 * handlers, and replays them into elnelorAppContent32 whenever it is invoked with a Composer and
 * an Int.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CompletedOrderItem

/**
 * Captures the arguments of elnelorAppContent32. A null completedOrder is forwarded as null,
 * not defaulted.
 */
internal class ElnelorAppLambda32(
  private val completedOrder: CompletedOrderItem?,
  private val userRole: UserRole,
  private val text: String,
  private val text1: String,
  private val repository: BackendRepository,
  private val selectedIndex: Int,
  private val registry: ContextualActionPanelRegistry,
  private val onPrimaryAction: () -> Unit,
  private val onSecondaryAction: () -> Unit,
  private val onNoteClick: () -> Unit,
  private val onPhotoClick: () -> Unit,
  private val onRatingChanged: (Int?) -> Unit,
  private val onSubmit: (String, String?, String?, String?, Int?) -> Unit,
  private val onCommentChanged: (String) -> Unit,
  private val `$changed`: Int,
  private val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Invocation is a pure pass-through: the Composer and Int are appended after the two stored
   * `$changed` values, and nothing else happens.
   */
  public override fun invoke(p0: Composer, p1: Int) {
    // text and text1 are both String, and onPrimaryAction, onSecondaryAction, onNoteClick and
    // onPhotoClick are all () -> Unit, so reordering them would compile yet swap their roles.
    // onSubmit's five-argument shape must line up with the target's parameter type.
    elnelorAppContent32(completedOrder,
        userRole, text, text1, repository, selectedIndex, registry, onPrimaryAction,
        onSecondaryAction, onNoteClick, onPhotoClick, onRatingChanged, onSubmit, onCommentChanged,
        `$changed`, `$changed1`, p0, p1)
  }
}
