/*
 * Groups an order's working, planned and actual material strings, each empty by default.
 */
package pl.elnelor.mobile.data

data class OrderMaterialData(
    val workingMaterial: String = "",
    val plannedMaterial: String = "",
    val actualMaterial: String = ""
)
