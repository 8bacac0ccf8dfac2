/*
 * Carries an order's two ids and sync state; errorMessage defaults to null.
 */
package pl.elnelor.mobile.data.local

data class ManualOrderSaveResult(
    val orderId: String,
    val externalOrderId: String,
    val syncState: ManualOrderSyncState,
    val errorMessage: String? = null,
)
