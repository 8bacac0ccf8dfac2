/*
 * Replaces the building contacts in the Compose state with the given list, ending loading and
 * clearing any earlier error.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.BuildingContactItem

internal suspend fun setBuildingContacts(
  contacts: List<BuildingContactItem>,
  buildingContactsState: MutableState<BuildingContactsState>
) {
  buildingContactsState.value = buildingContactsState.value.copy(
    isLoading = false,
    contacts = contacts,
    errorMessage = null
  )
}
