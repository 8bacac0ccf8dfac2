/*
 * Immutable value holding five string fields: status, order ids, file name and acceptance time.
 */
package pl.elnelor.mobile.data

data class SubmittedOrderSyncResponse(
    val status: String,
    val orderId: String,
    val externalOrderId: String,
    val fileName: String,
    val acceptedAt: String,
)
