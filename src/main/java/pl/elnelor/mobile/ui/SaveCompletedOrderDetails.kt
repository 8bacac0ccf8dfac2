/*
 * Saves the completion details of a completed order through loadUpdatedCompletedOrder, refreshes
 * the selected order on screen, records the outcome as user activity and shows a toast. Both
 * branches use the same screen code, action and entity labels. Any exception from the update or
 * the re-read goes to the failure branch. The toasts and the state write run on the caller's
 * dispatcher, because the IO switch ends when loadUpdatedCompletedOrder returns, so callers must
 * be on the main thread.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

suspend fun saveCompletedOrderDetails(
    localDatabaseRepository: LocalDatabaseRepository,
    currentOrder: CompletedOrderItem,
    actualWork: String,
    finalTime: String,
    finalMaterial: String,
    netPrice: String,
    notes: String,
    context: Context,
    selectedCompletedOrder: MutableState<CompletedOrderItem?>,
    currentUser: DemoUser,
    appScope: CoroutineScope,
    syntheticTestMode: Boolean,
    backendRepository: BackendRepository
) {
    runCatching {
        // A null re-read keeps the previously selected order instead of clearing the details
        // screen.
        loadUpdatedCompletedOrder(
            repository = localDatabaseRepository,
            currentOrder = currentOrder,
            actualWork = actualWork,
            finalTime = finalTime,
            finalMaterial = finalMaterial,
            netPrice = netPrice,
            notes = notes
        )
    }.onSuccess { updated ->
        selectedCompletedOrder.value = updated ?: selectedCompletedOrder.value
        // Both branches log the same screen, action and entity; only resultLabel differs,
        // "success" versus "failed:" plus the message.
        recordCurrentUserActivity(
            currentUser = currentUser,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "COMPLETED_ORDER_DETAILS",
            actionType = "update_completed_order",
            targetLabel = currentOrder.id,
            filterLabel = currentOrder.address,
            resultLabel = "success"
        )
        // Only reached after the update and re-read finished without throwing.
        Toast.makeText(context, "Zapisano uzupełnienie zlecenia", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        recordCurrentUserActivity(
            currentUser = currentUser,
            appScope = appScope,
            syntheticTestMode = syntheticTestMode,
            localDatabaseRepository = localDatabaseRepository,
            backendRepository = backendRepository,
            screenCode = "COMPLETED_ORDER_DETAILS",
            actionType = "update_completed_order",
            targetLabel = currentOrder.id,
            filterLabel = currentOrder.address,
            resultLabel = "failed:${error.message ?: "error"}"
        )
        // A null exception message gives the fixed fallback here, and the activity log records
        // "failed:error".
        Toast.makeText(context, error.message ?: "Nie udało się zapisać uzupełnienia", Toast.LENGTH_SHORT).show()
    }
}
