/*
 * Enumerates eight order fields, each pairing a wireName key string with a human-readable Polish
 * label.
 */
package pl.elnelor.mobile.data

enum class CreateOrderAudioField(val wireName: String, val label: String) {
    ADDRESS("address", "Budynek"),
    LOCAL("localNumber", "Lokal"),
    REPORTER("reportedBy", "Kto zgłasza"),
    PHONE("contactPhone", "Telefon kontaktowy"),
    CATEGORY("category", "Kategoria"),
    DESCRIPTION("description", "Opis / zakres prac"),
    PRIORITY("priority", "Priorytet"),
    TERM("dueDate", "Termin")
}
