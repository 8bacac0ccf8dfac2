/*
 * Holds one review decision on a file: action, decider, role and comment.
 */
package pl.elnelor.mobile.data

data class ReviewActionPayload(
    val fileName: String,
    val action: String,
    val decidedBy: String,
    val decidedRole: String,
    val comment: String
)
