/*
 * Lists the three kinds an order can have.
 */
package pl.elnelor.mobile.data

enum class OrderType {
    POGOTOWIE,
    WYNIKOWE,
    STANDARD
}
