/*
 * Holds the building list's sort column and its direction.
 */
package pl.elnelor.mobile.ui

internal data class BuildingListSort(
    val field: BuildingListSortField = BuildingListSortField.ADDRESS,
    val ascending: Boolean = true
) {
    /**
     * Picking the same field flips direction, while another field restarts ascending, e.g. ADDRESS
     * descending to MANAGER ascending.
     */
    fun next(selectedField: BuildingListSortField): BuildingListSort =
        if (field == selectedField) copy(ascending = !ascending)
        else BuildingListSort(selectedField, ascending = true)
}
