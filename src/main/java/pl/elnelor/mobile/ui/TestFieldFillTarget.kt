/*
 * Enumerates the four targets a TestFieldFillOption can be aimed at.
 */
package pl.elnelor.mobile.ui

internal enum class TestFieldFillTarget {
    CREATE_ORDER,
    TECHNICIAN_VISIT_NOTE,
    TECHNICIAN_CLOSE_ORDER,
    BUILDING_ISSUE_NOTE,
}
