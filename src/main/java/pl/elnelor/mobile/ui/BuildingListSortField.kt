/*
 * The three columns building lists sort by; BuildingListSort defaults to ADDRESS.
 */
package pl.elnelor.mobile.ui

internal enum class BuildingListSortField {
    ADDRESS,
    MANAGER,
    BRANCH
}
