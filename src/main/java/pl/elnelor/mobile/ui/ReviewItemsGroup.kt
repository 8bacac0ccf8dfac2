/*
 * Review items bundled under one key, address, order and date key.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.ReviewItem

internal data class ReviewItemsGroup(
    val key: String,
    val address: String,
    val orderId: String,
    val dateKey: String,
    val items: List<ReviewItem>,
) {
    /**
     * Newest item by savedAt; an empty items list makes first() throw.
     */
    val latestItem: ReviewItem get() = items.maxByOrNull { it.savedAt } ?: items.first()
}
