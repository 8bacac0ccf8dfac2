/*
 * Shows a newly added contact phone on screen. The selected order is replaced by a copy that holds
 * the number in its request data. Then the list reloads from local data, and the contacts panel
 * shows a status message and clears any error.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.OpenOrderItem

internal fun updateOrderContactPhone(
    order: OpenOrderItem,
    value: String,
    model: OpenOrdersViewModel,
    context: Context,
    selectedOpenOrder: MutableState<OpenOrderItem?>,
    buildingContactsState: MutableState<BuildingContactsState>
) {
    selectedOpenOrder.value = order.copy(
        requestData = order.requestData.copy(contactPhone = value)
    )
    model.reloadFromLocal(false)
    buildingContactsState.value = buildingContactsState.value.copy(
        statusMessage = "Dodano numer do kontaktu zlecenia.",
        errorMessage = null
    )
    Toast.makeText(context, "Dodano numer do kontaktu zlecenia", Toast.LENGTH_SHORT).show()
}
