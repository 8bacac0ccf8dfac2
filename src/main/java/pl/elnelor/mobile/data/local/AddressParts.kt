/*
 * Holds an address split into street, building number and local number strings.
 */
package pl.elnelor.mobile.data.local

data class AddressParts(
    val street: String,
    val buildingNumber: String,
    val localNumber: String,
)
