package pl.elnelor.mobile.ui

/**
 * Building picker selection: the chosen address (null if none) and whether editing is on.
 */
data class CreateOrderBuildingPickerSelection(
    val selectedAddress: String? = null,
    val editing: Boolean = true,
)
