/*
 * Form state of a review decision: comment, saving flag, optional result texts.
 */
package pl.elnelor.mobile.ui

data class ReviewDecisionState(
    val comment: String = "",
    val saving: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
