package pl.elnelor.mobile.ui

/**
 * Splits "Długa 5/3" into street "Długa", building "5" and unit "3"; without a trailing number the
 * whole text is the street.
 */
internal fun parseUiAddressParts(address: String): UiAddressParts {
    val trimmed = address.trim().replace(Regex("\\s+"), " ").replace(Regex("\\s*/\\s*"), "/")
    val match = Regex("^(.*?)\\s*(\\d+[A-Za-z]?)(?:/(\\d+[A-Za-z]?))?$").matchEntire(trimmed)
        ?: return UiAddressParts(street = trimmed)
    return UiAddressParts(match.groupValues[1].trim(), match.groupValues[2], match.groupValues[3])
}
