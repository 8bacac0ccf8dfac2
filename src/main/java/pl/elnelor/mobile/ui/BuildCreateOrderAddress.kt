package pl.elnelor.mobile.ui

/**
 * "street number/local" from an order form's parts; with no street or number typed, the address
 * the form had.
 */
internal fun buildCreateOrderAddress(
    street: String,
    buildingNumber: String,
    localNumber: String,
    fallbackAddress: String,
): String {
    val building = listOf(street.trim(), buildingNumber.trim()).filter { it.isNotBlank() }.joinToString(" ")
    if (building.isBlank()) return fallbackAddress.trim()
    return if (localNumber.isBlank()) building else "$building/${localNumber.trim()}"
}

/** The building's key as the server matches it: the street and number lowercased, runs of other signs as one space. */
internal fun buildUiBuildingAddressKey(street: String, buildingNumber: String, fallbackAddress: String): String =
    buildCreateOrderAddress(street, buildingNumber, "", fallbackAddress.substringBefore('/'))
        .lowercase()
        .replace(Regex("[^a-z0-9ąćęłńóśźż]+"), " ")
        .trim()
