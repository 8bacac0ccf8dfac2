package pl.elnelor.mobile.ui

/**
 * Private at top level, so visible only within this file.
 */
enum class ReviewQueueMode {
    DEFAULT,
    ADMIN,
    MANAGER,
    INVOICE,
}
