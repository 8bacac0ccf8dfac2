/*
 * Four possible review outcomes: partial or final approval, rejection, or a question.
 */
package pl.elnelor.mobile.data

enum class ReviewAction { APPROVE_PARTIAL, APPROVE_FINAL, REJECT, QUESTION }
