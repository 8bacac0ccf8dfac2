/*
 * Resets the open-orders screen after a delete: it clears the selected order, closes both dialogs,
 * resets the notes state, reloads the list from local data and shows a toast.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OpenOrderItem

internal fun clearDeletedOpenOrder(
    model: OpenOrdersViewModel,
    context: Context,
    selectedOpenOrderId: MutableState<String?>,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    showAssignOrderDialog: MutableState<Boolean>,
    showBuildingIssueNotes: MutableState<Boolean>,
    buildingIssueNotesState: MutableState<BuildingIssueNotesState>
) {
    selectedOpenOrderId.value = null
    selectedOpenOrder.value = null
    showAssignOrderDialog.value = false
    showBuildingIssueNotes.value = false
    // A new default instance discards any notes state kept for the deleted order.
    buildingIssueNotesState.value = BuildingIssueNotesState()
    model.reloadFromLocal(false)
    Toast.makeText(context, "Usunięto zlecenie otwarte z serwera", Toast.LENGTH_SHORT).show()
}
