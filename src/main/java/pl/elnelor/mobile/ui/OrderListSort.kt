/*
 * Holds the order list's sort field and direction, steps it when the user picks a field, and sorts
 * any list using caller-supplied key getters.
 */
package pl.elnelor.mobile.ui

data class OrderListSort(
    val field: OrderListSortField = OrderListSortField.DATE,
    val ascending: Boolean = false,
) {
    /**
     * Picking the current field flips direction; a new field starts ascending only for ADDRESS.
     */
    fun next(selectedField: OrderListSortField): OrderListSort =
        if (field == selectedField) copy(ascending = !ascending)
        else OrderListSort(selectedField, selectedField == OrderListSortField.ADDRESS)

    /** The list in this sort's order: by date, by address, or by urgency (OpenOrderPriorityLevel). */
    fun <T> sort(items: List<T>, date: (T) -> String, address: (T) -> String, priority: (T) -> String): List<T> {
        val comparator: Comparator<T> = when (field) {
            OrderListSortField.DATE -> compareBy(date)
            OrderListSortField.ADDRESS -> compareBy { address(it).lowercase() }
            OrderListSortField.PRIORITY -> compareBy { OpenOrderPriorityLevel.of(priority(it)) }
        }
        // Descending reverses the comparator; sortedWith is stable, so ties keep input order.
        return items.sortedWith(if (ascending) comparator else comparator.reversed())
    }
}
