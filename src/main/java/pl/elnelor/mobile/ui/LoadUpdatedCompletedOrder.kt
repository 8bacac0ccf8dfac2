/*
 * Writes the edited completion fields for an order and then reads the same order back, both on the
 * IO dispatcher. The caller gets the stored row, or null if the lookup finds nothing.
 */
package pl.elnelor.mobile.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

suspend fun loadUpdatedCompletedOrder(
    repository: LocalDatabaseRepository,
    currentOrder: CompletedOrderItem,
    actualWork: String,
    finalTime: String,
    finalMaterial: String,
    netPrice: String,
    notes: String
): CompletedOrderItem? {
    // Exceptions from either repository call are not caught here; they reach the caller, which
    // handles them in runCatching.
    return withContext(Dispatchers.IO) {
        repository.updateCompletedOrderDetails(
            orderId = currentOrder.id,
            actualWork = actualWork,
            finalTime = finalTime,
            finalMaterial = finalMaterial,
            netPrice = netPrice,
            notes = notes
        )
        // The re-read must come after the update so the returned item reflects the values just
        // written.
        repository.getCompletedOrderById(currentOrder.id)
    }
}
