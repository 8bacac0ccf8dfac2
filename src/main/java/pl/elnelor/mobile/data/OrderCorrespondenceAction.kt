/*
 * Holds one server-described action: whether it is allowed, and how to call it.
 */
package pl.elnelor.mobile.data

data class OrderCorrespondenceAction(
    val allowed: Boolean = false,
    val url: String = "",
    val method: String = "",
    val requires: List<String> = emptyList(),
)
