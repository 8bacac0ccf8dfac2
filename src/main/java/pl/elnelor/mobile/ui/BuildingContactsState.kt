/*
 * Immutable state for building contacts: loading and saving flags, the loaded contacts, local and
 * phone number inputs, and an optional status or error message.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingContactItem

data class BuildingContactsState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val contacts: List<BuildingContactItem> = emptyList(),
    val localNumber: String = "",
    val phoneNumber: String = "",
    val statusMessage: String? = null,
    val errorMessage: String? = null
)
