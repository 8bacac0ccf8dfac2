/*
 * Deletes a completed order on the server and then from the local database, and treats a server
 * error that means the order is already gone as success. Any other failure, from either step, is
 * caught by one outer runCatching and shown through showDeleteError. On success,
 * completedOrderRemovedUi clears the selection. Both outcomes switch to the main dispatcher before
 * they touch UI state.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun deleteCompletedOrder(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: CompletedOrderItem,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    completedOrdersViewModel: CompletedOrdersViewModel,
    context: Context,
    selectedCompletedOrderIdState: MutableState<String?>,
    selectedCompletedOrderState: MutableState<CompletedOrderItem?>
) {
    // The outer runCatching also catches a rethrown server error. The local row is therefore
    // deleted only after the server call succeeds or reports the order missing.
    runCatching {
        runCatching {
            backendRepository.deleteOrder(
                orderId = currentOrder.systemId,
                deletedBy = currentUser.displayName,
                deletedByRole = currentUser.role.label,
                externalOrderId = currentOrder.id,
                reason = "ANDROID_COMPLETED_ORDER_DELETE"
            )
        }.getOrElse { throwable ->
            // An order already gone from the server still gets removed locally
            if (!isRemoteOrderAlreadyMissing(throwable)) throw throwable
        }
        localDatabaseRepository.deleteOrderBySystemId(currentOrder.systemId)
    }.onSuccess {
        // The repository calls run on the caller's dispatcher, but the toast and the Compose state
        // writes must happen on the main thread.
        withContext(Dispatchers.Main) {
            completedOrderRemovedUi(
                completedOrdersViewModel = completedOrdersViewModel,
                context = context,
                selectedCompletedOrderIdState = selectedCompletedOrderIdState,
                selectedCompletedOrderState = selectedCompletedOrderState
            )
        }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) {
            showDeleteError(context, throwable)
        }
    }
}
