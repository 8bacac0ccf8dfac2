/*
 * Fixed set of review queue modes: default, admin, manager, invoice.
 */
package pl.elnelor.mobile.ui

enum class ReviewQueueMode {
    DEFAULT,
    ADMIN,
    MANAGER,
    INVOICE,
}
