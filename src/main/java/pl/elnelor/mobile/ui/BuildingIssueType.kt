package pl.elnelor.mobile.ui

/**
 * value is the code string and label the display text; for CO both are identical.
 */
enum class BuildingIssueType(val value: String, val label: String) {
    HYDRAULIKA("HYDRAULIKA", "Hydraulika"),
    ELEKTRYKA("ELEKTRYKA", "Elektryka"),
    CO("CO", "CO"),
    BUDOWLANE("BUDOWLANE", "Budowlane"),
    INNE("INNE", "Inne")
}
