/*
 * Defines the fixed set of user roles, each paired with a display label.
 */
package pl.elnelor.mobile.auth

enum class UserRole(val label: String) {
    PENDING("Oczekujaca"),
    ADMIN("Administrator glowny"),
    ADMIN_MANAGER("Zarzadca"),
    OFFICE("Biuro"),
    TECHNICIAN("Techniczny"),
    ACCOUNTING("Rozliczenia"),
    READ_ONLY("Podglad")
}
