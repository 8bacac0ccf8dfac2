/*
 * Holds the parsed correspondence items together with the payload's schema string.
 */
package pl.elnelor.mobile.data

data class OrderCorrespondenceTimeline(
    val schema: String,
    val items: List<OrderCorrespondenceTimelineItem>,
)
