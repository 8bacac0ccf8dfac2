package pl.elnelor.mobile.ui

/**
 * Every part defaults to an empty string, so an unset part is empty rather than null.
 */
internal data class UiAddressParts(
    val street: String = "",
    val buildingNumber: String = "",
    val localNumber: String = ""
)

/**
 * Splits "Polna 3/4" into street, building number and local number. An address with no number at
 * its end is all street.
 */
internal fun parseUiAddressParts(address: String): UiAddressParts {
    val match = Regex("""^(.*?)\s+(\d+[\p{L}]?)(?:\s*/\s*(\S+))?\s*$""").find(address.trim())
        ?: return UiAddressParts(street = address.trim())
    return UiAddressParts(match.groupValues[1], match.groupValues[2], match.groupValues[3])
}
