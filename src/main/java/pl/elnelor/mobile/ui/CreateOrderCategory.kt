/*
 * Lists order categories, each pairing a value string with a display label; every value equals its
 * constant's name.
 */
package pl.elnelor.mobile.ui

/** Kategorie zgłoszenia: wartość i etykieta. */
enum class CreateOrderCategory(val value: String, val label: String) {
    HYDRAULIKA("HYDRAULIKA", "Hydraulika"),
    ELEKTRYKA("ELEKTRYKA", "Elektryka"),
    GAZ("GAZ", "Gaz"),
    KANALIZACJA("KANALIZACJA", "Kanalizacja"),
    BUDOWLANE("BUDOWLANE", "Budowlane"),
    INNE("INNE", "Inne"),
}
