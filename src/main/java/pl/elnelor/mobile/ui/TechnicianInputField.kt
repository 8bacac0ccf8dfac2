/*
 * Lists sixteen technician input fields: seven work-report fields, then eight constants prefixed
 * ADMIN_, then a building-issue note.
 */
package pl.elnelor.mobile.ui

enum class TechnicianInputField {
    WORKING_TIME,
    MATERIAL,
    FINDINGS,
    WORK_DONE,
    CASH_COLLECTED,
    INVOICE_DATA,
    PHOTOS_INFO,
    ADMIN_ADDRESS,
    ADMIN_SCOPE,
    ADMIN_DESCRIPTION,
    ADMIN_NOTE,
    ADMIN_REPORTED_BY,
    ADMIN_CONTACT_PHONE,
    ADMIN_PRICE,
    ADMIN_TERM,
    BUILDING_ISSUE_NOTE
}
