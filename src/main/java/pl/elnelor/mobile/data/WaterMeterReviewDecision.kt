/*
 * Lists the four review decisions: accepted, corrected, unreadable or rejected.
 */
package pl.elnelor.mobile.data

enum class WaterMeterReviewDecision {
    ACCEPTED,
    CORRECTED,
    UNREADABLE,
    REJECTED,
}
