/*
 * Holds the text fields describing a reported order, such as address parts, title, issue
 * description and contact phone, each defaulting to an empty string.
 */
package pl.elnelor.mobile.data

data class OrderRequestData(
    val reportedAt: String = "",
    val actionDate: String = "",
    val address: String = "",
    val street: String = "",
    val buildingNumber: String = "",
    val localNumber: String = "",
    val place: String = "",
    val orderTitle: String = "",
    val issueDescription: String = "",
    val findings: String = "",
    val contactPhone: String = "",
    val buildingType: String = ""
)
