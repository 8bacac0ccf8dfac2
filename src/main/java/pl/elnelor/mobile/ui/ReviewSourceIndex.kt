/*
 * Maps review items by order id and by address, one item per key plus full lists per key.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.ReviewItem

private data class ReviewSourceIndex(
    val latestByOrderId: Map<String, ReviewItem>,
    val latestByAddress: Map<String, ReviewItem>,
    val groupedByOrderId: Map<String, List<ReviewItem>>,
    val groupedByAddress: Map<String, List<ReviewItem>>,
)
