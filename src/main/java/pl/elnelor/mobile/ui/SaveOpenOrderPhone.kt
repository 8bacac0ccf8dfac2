/*
 * Saves an edited contact phone for an open order to the local database. On success it applies the
 * phone to the in-memory UI state through updateOrderContactPhone on the main thread. On failure
 * it puts the error on the building contacts state and shows a short toast.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

internal suspend fun saveOpenOrderPhone(
  repository: LocalDatabaseRepository,
  item: OpenOrderItem,
  updatedPhone: String,
  openOrdersViewModel: OpenOrdersViewModel,
  context: Context,
  selectedOpenOrder: MutableState<OpenOrderItem?>,
  buildingContactsState: MutableState<BuildingContactsState>
) {
  runCatching {
    repository.updateOpenOrderContactPhone(
      orderId = item.systemId.ifBlank { item.id },
      contactPhone = updatedPhone
    )
  }.onSuccess {
    withContext(Dispatchers.Main) {
      updateOrderContactPhone(
        order = item,
        value = updatedPhone,
        model = openOrdersViewModel,
        context = context,
        selectedOpenOrder = selectedOpenOrder,
        buildingContactsState = buildingContactsState
      )
    }
  }.onFailure { error ->
    withContext(Dispatchers.Main) {
      buildingContactsState.value = buildingContactsState.value.copy(
        errorMessage = error.message ?: "Nie udało się dodać numeru do zlecenia"
      )
      Toast.makeText(context, error.message ?: "Nie udało się dodać numeru do zlecenia", Toast.LENGTH_SHORT).show()
    }
  }
}
