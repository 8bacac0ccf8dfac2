/*
 * Deletes an open order on the server, then in the local database, and updates the UI with the
 * outcome. The remote delete runs first. Its failure is ignored only when
 * isRemoteOrderAlreadyMissing judges the order already gone; any other failure is rethrown, and
 * the local row is kept. Both steps report to one outer result. Success calls
 * clearDeletedOpenOrder and failure calls showDeleteFailed, each on the main thread because they
 * change Compose state and show toasts.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun deleteOpenOrder(
    localDatabaseRepository: LocalDatabaseRepository,
    backendRepository: BackendRepository,
    order: OpenOrderItem,
    currentUser: DemoUser,
    context: Context,
    model: OpenOrdersViewModel,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    showAssignOrderDialog: MutableState<Boolean>,
    showBuildingIssueNotes: MutableState<Boolean>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>
) {
    // The outer runCatching collects both the rethrown remote error and any local delete failure.
    // onSuccess and onFailure are inline, which is why they can call the suspending withContext.
    runCatching {
        val remoteResult = runCatching {
            backendRepository.deleteOrder(
                orderId = order.systemId,
                deletedBy = currentUser.displayName,
                deletedByRole = currentUser.role.label,
                externalOrderId = order.id,
                reason = "ANDROID_OPEN_ORDER_DELETE"
            )
        }
        val remoteError = remoteResult.exceptionOrNull()
        // An order that is already gone on the server still gets removed locally.
        if (remoteError != null && !isRemoteOrderAlreadyMissing(remoteError)) {
            throw remoteError
        }
        localDatabaseRepository.deleteOrderBySystemId(order.systemId)
    }.onSuccess {
        withContext(Dispatchers.Main) {
            clearDeletedOpenOrder(
                model = model,
                context = context,
                selectedOpenOrderId = selectedOpenOrderId,
                selectedOpenOrder = selectedOpenOrder,
                showAssignOrderDialog = showAssignOrderDialog,
                showBuildingIssueNotes = showBuildingIssueNotes,
                buildingIssueNotesState = buildingIssueNotesState
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            showDeleteFailed(context, error)
        }
    }
}

/** The server answers a delete of an order it no longer holds with HTTP 404 / "not found". */
internal fun isRemoteOrderAlreadyMissing(error: Throwable): Boolean {
    // Example: the message "HTTP 404" lowercases to "http 404" and matches. A null message becomes
    // empty and matches nothing, so that error is rethrown.
    val message = error.message.orEmpty().lowercase()
    return "404" in message || "not found" in message || "nie znaleziono" in message
}
