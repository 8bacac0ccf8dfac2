/*
 * Lists the technician's save choices, each carrying a Polish label and an explanatory
 * description.
 */
package pl.elnelor.mobile.ui

enum class TechnicianSaveMode(
    val label: String,
    val description: String,
) {
    /**
     * UNSELECTED is the default in TechnicianNoteState, meaning no choice has been made yet.
     */
    UNSELECTED(
        label = "Wybierz tryb",
        description = "Najpierw wybierz, czy zapisujesz notatkę, czy zamykasz etap pracownika.",
    ),
    VISIT_NOTE(
        label = "Notatka z wizyty",
        description = "Zapisuje informacje do historii wizyty bez zamykania zlecenia.",
    ),
    CLOSE_ORDER(
        label = "Zamknięcie zlecenia",
        description = "Zamyka etap pracownika i przekazuje zlecenie do zatwierdzenia.",
    ),
}
