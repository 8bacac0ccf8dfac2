/*
 * Adapts a per-item content-type lambda into an index-based lookup over the list.
 */
package pl.elnelor.mobile.ui

class FeedbackItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
