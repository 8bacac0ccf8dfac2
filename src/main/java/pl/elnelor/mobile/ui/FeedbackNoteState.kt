/*
 * Immutable state of a feedback note editor: the note text, a saving flag, and an optional message
 * or error.
 */
package pl.elnelor.mobile.ui

data class FeedbackNoteState(
    val noteText: String = "",
    val saving: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
