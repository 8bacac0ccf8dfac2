package pl.elnelor.mobile.ui

/**
 * value is the code string and label the display text; for CO both are identical.
 */
internal enum class BuildingIssueType(val value: String, val label: String) {
    HYDRAULIKA("HYDRAULIKA", "Hydraulika"),
    ELEKTRYKA("ELEKTRYKA", "Elektryka"),
    CO("CO", "CO"),
    BUDOWLANE("BUDOWLANE", "Budowlane"),
    INNE("INNE", "Inne")
}

/** The type whose code matches the raw value, whatever its case; null for an unknown one. */
internal fun buildingIssueTypeFromRaw(raw: String): BuildingIssueType? =
    BuildingIssueType.entries.firstOrNull { it.value.equals(raw.trim(), ignoreCase = true) }
