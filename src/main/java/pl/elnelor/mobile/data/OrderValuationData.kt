/*
 * Carries an order's settlement type and net prices as strings, defaulting empty.
 */
package pl.elnelor.mobile.data

data class OrderValuationData(
    val settlementType: String = "",
    val netPrice: String = "",
    val plannedNetPrice: String = "",
)
