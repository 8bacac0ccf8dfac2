/*
 * Holds an order's completion time, performed work and notes, all defaulting to empty.
 */
package pl.elnelor.mobile.data

data class OrderExecutionData(
    val completedAt: String = "",
    val actualWork: String = "",
    val notes: String = ""
)
