/*
 * Keeps the building asset and contact states, the selected index, name, address, four handlers
 * and two flags. It calls elnelorAppBuilding55 with them plus the supplied Composer and Int each
 * time it is invoked.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.Composer

/**
 * Captures the arguments of elnelorAppBuilding55, with three change masks for its parameters.
 */
internal class ElnelorAppLambda55(
  private val assetsState: BuildingAssetsState,
  private val selectedIndex: Int,
  private val contactsState: BuildingContactsState,
  private val name: String,
  private val address: String,
  private val onAssetClick: (Int) -> Unit,
  private val onContactClick: (Int) -> Unit,
  private val onAddAsset: () -> Unit,
  private val onAddContact: () -> Unit,
  private val isExpanded: Boolean,
  private val isEditable: Boolean,
  private val `$changed`: Int,
  private val `$changed1`: Int,
  private val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p0: Composer, p1: Int) {
    // name and address are both String, and isExpanded and isEditable are both Boolean, so their
    // order must track the target's parameters exactly.
    elnelorAppBuilding55(assetsState, selectedIndex,
        contactsState, name, address, onAssetClick, onContactClick, onAddAsset, onAddContact, isExpanded,
        isEditable, `$changed`, `$changed1`, `$changed2`, p0, p1)
  }
}
