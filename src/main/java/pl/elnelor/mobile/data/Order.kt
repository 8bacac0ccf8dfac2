/*
 * Plain value holding an order's work report, settlement and invoice fields.
 */
package pl.elnelor.mobile.data

data class Order(
    val workDone: String,
    val workingTime: String,
    val material: String,
    val settlementType: String,
    val forceInvoice: Boolean,
    val invoiceData: String
)
