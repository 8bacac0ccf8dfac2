/*
 * Groups open and completed order items into two separate maps, each keyed by a string id.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem

internal data class WorkflowSourceIndex(
    val openOrdersById: Map<String, OpenOrderItem>,
    val completedOrdersById: Map<String, CompletedOrderItem>
)
