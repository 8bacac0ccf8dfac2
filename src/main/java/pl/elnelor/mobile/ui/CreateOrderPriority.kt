/*
 * Three order priorities, each pairing a lowercase value with a display label.
 */
package pl.elnelor.mobile.ui

internal enum class CreateOrderPriority(val value: String, val label: String) {
    NORMALNY("normalny", "Normalny"),
    PILNY("pilny", "Pilny"),
    AWARYJNY("awaryjny", "Awaryjny")
}
