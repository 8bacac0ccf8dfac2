/*
 * Carries a sync's status, order identifiers, file name and acceptance time, all as strings.
 */
package pl.elnelor.mobile.data

data class CreateOrderSyncResponse(
    val status: String,
    val orderId: String,
    val externalOrderId: String,
    val fileName: String,
    val acceptedAt: String
)
