/*
 * Two completion choices, each carrying its own display label.
 */
package pl.elnelor.mobile.ui

enum class AssignOrderCompletion(val label: String) {
    DO_WYKONANIA("Do wykonania"),
    WYKONANE("Wykonane")
}
