/*
 * Each mode pairs a stored value, equal to its name, with a display label.
 */
package pl.elnelor.mobile.ui

enum class ReporterMode(val value: String, val label: String) {
    WSPOLNOTA("WSPOLNOTA", "Wspólnota"),
    ZARZADCA("ZARZADCA", "Zarządca"),
    FIRMA("FIRMA", "Firma"),
    PRYWATNIE("PRYWATNIE", "Prywatnie"),
}
