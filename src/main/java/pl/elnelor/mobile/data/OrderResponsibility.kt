/*
 * Groups an order's technician, reporter, manager and ownership type; only technician may be null.
 */
package pl.elnelor.mobile.data

data class OrderResponsibility(
    val technician: EntityRef? = null,
    val reporter: EntityRef = EntityRef.EMPTY,
    val manager: EntityRef = EntityRef.EMPTY,
    val ownershipType: OwnershipType = OwnershipType.UNSPECIFIED
)
