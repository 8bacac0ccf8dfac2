/*
 * A singleton function that ignores its argument and always returns null.
 */
package pl.elnelor.mobile.ui

object FeedbackItemsNullType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
