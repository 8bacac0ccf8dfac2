/*
 * Pairs an order id with a display title for correspondence.
 */
package pl.elnelor.mobile.ui

internal data class OrderCorrespondenceTarget(
    val orderId: String,
    val title: String,
)
