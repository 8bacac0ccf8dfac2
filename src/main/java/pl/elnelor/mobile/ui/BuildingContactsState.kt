package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BuildingContactItem

/**
 * Entries are kept as text, and an empty string means nothing has been entered.
 */
data class BuildingContactsState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val items: List<BuildingContactItem> = emptyList(),
    val localNumber: String = "",
    val phoneNumber: String = "",
    val message: String? = null,
    val error: String? = null
)
