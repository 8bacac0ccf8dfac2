/*
 * Lists the technician choices, each with a display name and a separate label.
 */
package pl.elnelor.mobile.ui

internal enum class AssignedTechnician(
    val displayName: String,
    val label: String,
) {
    /**
     * The display name is empty here while the label reads Brak.
     */
    BRAK("", "Brak"),
    TECHNICZNY_1("Techniczny 1", "Techniczny 1"),
    TECHNICZNY_2("Techniczny 2", "Techniczny 2"),
    TECHNICZNY_3("Techniczny 3", "Techniczny 3"),
    JACEK_HALOT("Adam Przykladowy", "Adam Przykladowy"),
}
