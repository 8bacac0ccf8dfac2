/*
 * Form state for a building contact: inputs, saving flag, outcome messages.
 */
package pl.elnelor.mobile.ui

data class CreateOrderBuildingContactState(
    val localNumber: String = "",
    val phoneNumber: String = "",
    val saving: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
