package pl.elnelor.mobile.ui

/**
 * label and description are user-facing Polish text. Entries iterate in
 * declaration order: new-order form fields first (ADDRESS to PLANNED_DATE), then one per
 * TechnicianNoteState text field (WORKING_TIME to PHOTOS_INFO), then BUILDING_NOTE.
 */
enum class TestFieldFillKey(
    val label: String,
    val description: String,
) {
    ADDRESS("Adres", "Adres lub lokal w aktywnym formularzu nowego zlecenia."),
    ACCEPTED_SCOPE("Przyjęty zakres", "Opis zgłoszenia przyjmowany od zgłaszającego."),
    EXTRA_INFO("Dodatkowe informacje uzyskane", "Informacje dodatkowe z rozmowy lub zgłoszenia."),
    REPORTED_BY("Kto zgłasza", "Osoba albo źródło zgłoszenia."),
    CONTACT_PHONE("Telefon kontaktowy", "Numer kontaktowy do zgłaszającego lub lokalu."),
    PLANNED_PRICE("Cena usługi", "Cena netto albo planowana wycena do testu."),
    PLANNED_DATE("Termin", "Termin możliwy lub umówiony."),
    /**
     * From here to PHOTOS_INFO, entries match TechnicianNoteState's text fields in the same order.
     */
    WORKING_TIME("Czas wykonania", "Czas pracy technika na miejscu."),
    MATERIAL("Materiał", "Materiały użyte albo informacja, że materiału brak."),
    FINDINGS("Ustalenia", "Diagnoza, co zastano na miejscu."),
    WORK_DONE("Co zrobiono", "Zakres wykonanych prac."),
    CASH_COLLECTED("Pobrano gotówkę", "Rozliczenie gotówkowe, jeśli występuje."),
    INVOICE_DATA("Dane do FV", "Informacja do faktury lub rozliczenia."),
    PHOTOS_INFO("Opis zdjęć / filmów / załączników", "Opis załączonych zdjęć, filmów i plików."),
    BUILDING_NOTE("Uwaga do budynku", "Notatka techniczna dla aktywnego widoku informacji o budynku."),
}
