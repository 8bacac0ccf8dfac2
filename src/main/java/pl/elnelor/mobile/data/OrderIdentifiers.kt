/*
 * Groups an order's identifiers; only technicianId may be null, and it defaults to null.
 */
package pl.elnelor.mobile.data

data class OrderIdentifiers(
    val systemId: String,
    val externalOrderId: String,
    val buildingId: String,
    val managerId: String,
    val reporterId: String,
    val technicianId: String? = null
)
