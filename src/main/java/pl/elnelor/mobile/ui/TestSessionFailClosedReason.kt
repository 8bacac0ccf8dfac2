/*
 * Eleven named fail-closed reasons, carrying no data beyond their name and order.
 */
package pl.elnelor.mobile.ui

enum class TestSessionFailClosedReason {
    VISIBILITY_LOST,
    REDACTION_UNPROVEN,
    CONSENT_REVOKED,
    ROLE_REVOKED,
    QUOTA_EXCEEDED,
    BACKGROUND,
    LOGOUT,
    AUTH_EXPIRED,
    PROCESS_RESTART,
    ACCOUNT_SWITCH,
    FATAL_UI_STATE,
}
