/*
 * Clears the completed-order selection, reloads the list from local storage without a loading
 * indicator, and shows a short confirmation toast.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.CompletedOrderItem

internal fun completedOrderRemovedUi(
    completedOrdersViewModel: CompletedOrdersViewModel,
    context: Context,
    selectedCompletedOrderIdState: MutableState<String?>,
    selectedCompletedOrderState: MutableState<CompletedOrderItem?>
) {
    // Both selection states are cleared so nothing stays selected on the removed order.
    selectedCompletedOrderIdState.value = null
    selectedCompletedOrderState.value = null
    completedOrdersViewModel.reloadFromLocal(showLoading = false)
    Toast.makeText(
        context,
        "Usunięto zlecenie wykonane z serwera",
        Toast.LENGTH_SHORT
    ).show()
}
