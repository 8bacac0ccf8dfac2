/*
 * Tabs for building info, each pairing a display label with one issue type.
 */
package pl.elnelor.mobile.ui

internal enum class BuildingInfoTab(val label: String, val issueType: BuildingIssueType) {
    HYDRAULIKA("Hydraulika", BuildingIssueType.HYDRAULIKA),
    ELEKTRYKA("Elektryka", BuildingIssueType.ELEKTRYKA),
    CO("CO", BuildingIssueType.CO),
    BUDOWLANE("Budowlane", BuildingIssueType.BUDOWLANE),
    INNE("Inne", BuildingIssueType.INNE);

    /**
     * True only when buildingIssueTypeFromRaw maps the raw string to this tab's own issue type.
     */
    fun matches(rawIssueType: String): Boolean = buildingIssueTypeFromRaw(rawIssueType) == issueType
}
