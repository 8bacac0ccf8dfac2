package pl.elnelor.mobile.ui

data class OrderListSort(
    val field: OrderListSortField = OrderListSortField.DATE,
    val ascending: Boolean = false,
) {
    /**
     * Re-selecting the current field flips the direction; a newly selected field starts ascending
     * only for ADDRESS.
     */
    fun next(selectedField: OrderListSortField): OrderListSort =
        if (field == selectedField) copy(ascending = !ascending)
        else OrderListSort(selectedField, selectedField == OrderListSortField.ADDRESS)
}
