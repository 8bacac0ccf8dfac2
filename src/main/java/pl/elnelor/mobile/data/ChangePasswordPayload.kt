/*
 * Carries a login, the current and new password, and optional contact and manager-company fields
 * that default to empty strings.
 */
package pl.elnelor.mobile.data

data class ChangePasswordPayload(
    val login: String,
    val currentPassword: String,
    val newPassword: String,
    val contactFullName: String = "",
    val contactPhone: String = "",
    val contactBackupPhone: String = "",
    val contactEmail: String = "",
    val managerCompanyId: String = "",
    val managerCompanyName: String = "",
)
