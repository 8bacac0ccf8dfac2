/*
 * Immutable form state for a forced password change, holding contact details, the new password and
 * its repetition, a saving flag, and optional message or error text.
 */
package pl.elnelor.mobile.ui

data class ForcePasswordChangeState(
    val contactFullName: String = "",
    val contactPhone: String = "",
    val contactBackupPhone: String = "",
    val contactEmail: String = "",
    val newPassword: String = "",
    val repeatPassword: String = "",
    val saving: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
