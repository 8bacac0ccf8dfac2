/*
 * Lists the screens and actions whose access AccessMatrix decides for each user role.
 */
package pl.elnelor.mobile.ui.access

enum class Feature {
    TAB_BUILDINGS,
    TAB_FEEDBACK_CHAT,
    TAB_OPEN_ORDERS,
    TAB_COMPLETED_ORDERS,
    TAB_REVIEW,
    TAB_BUILDING_INFO,
    DELETE_ORDER,
    EDIT_ASSIGNMENT,
    NEXT_STEP,
    TECHNICIAN_FORM,
    REQUEST_PERMISSION,
    REVIEW_DECISION,
}
