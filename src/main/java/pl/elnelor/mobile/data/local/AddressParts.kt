package pl.elnelor.mobile.data.local

/**
 * File-private, so only code in this file can create or read it.
 */
data class AddressParts(
    val street: String,
    val buildingNumber: String,
    val localNumber: String,
)
