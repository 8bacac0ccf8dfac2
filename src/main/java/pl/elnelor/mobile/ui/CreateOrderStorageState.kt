/*
 * Gives each order save state a short label, a helper sentence, and a background and text color
 * pair for showing that state in the Compose UI.
 */
package pl.elnelor.mobile.ui

import androidx.compose.ui.graphics.Color

/**
 * Each color is a 32-bit ARGB literal whose leading FF byte makes it fully opaque.
 */
internal enum class CreateOrderStorageState(
    val label: String,
    val helperText: String,
    val backgroundColor: Color,
    val textColor: Color
) {
    SENDING(
        label = "Wysylanie",
        helperText = "Trwa wysylanie na serwer.",
        backgroundColor = Color(0xFFFFF2D9),
        textColor = Color(0xFF8A5700)
    ),
    LOCAL(
        label = "Lokalnie",
        helperText = "Czeka na potwierdzenie z serwera.",
        backgroundColor = Color(0xFFE8F1EB),
        textColor = Color(0xFF245C3A)
    ),
    SERVER(
        label = "Serwer",
        helperText = "Potwierdzone przez serwer.",
        backgroundColor = Color(0xFFDDEBFF),
        textColor = Color(0xFF1E4F91)
    ),
    /**
     * ERROR's helper text reports that the server has not yet confirmed the save.
     */
    ERROR(
        label = "Blad",
        helperText = "Serwer nie potwierdzil jeszcze zapisu.",
        backgroundColor = Color(0xFFFFE1E1),
        textColor = Color(0xFF9E2D2D)
    )
}
