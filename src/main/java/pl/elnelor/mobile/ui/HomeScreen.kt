package pl.elnelor.mobile.ui

/**
 * Private, so only this file can reference these screen values.
 */
enum class HomeScreen {
    BUILDINGS,
    FEEDBACK_CHAT,
    OPEN_ORDERS,
    OVERDUE_ORDERS,
    COMPLETED_ORDERS,
    REVIEW_ITEMS,
    BUILDING_INFO_REVIEW,
    AI_APPROVALS,
    WORK_TRACKING,
    REMINDER_DIAGNOSTICS
}
