package pl.elnelor.mobile.ui

/**
 * Every part defaults to an empty string, so an unset part is empty rather than null.
 */
internal data class UiAddressParts(
    val street: String = "",
    val buildingNumber: String = "",
    val localNumber: String = ""
)
