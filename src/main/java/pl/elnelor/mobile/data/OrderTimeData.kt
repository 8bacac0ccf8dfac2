/*
 * Holds an order's time and crew figures as strings, each defaulting to empty.
 */
package pl.elnelor.mobile.data

data class OrderTimeData(
    val runningTime: String = "",
    val plannedTime: String = "",
    val finalTime: String = "",
    val rides: String = "",
    val travelTime: String = "",
    val workerCount: String = ""
)
