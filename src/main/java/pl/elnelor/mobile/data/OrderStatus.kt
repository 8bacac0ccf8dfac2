/*
 * Pairs each order status with its stored database string and display label, and parses loosely
 * written raw text back into a status.
 */
package pl.elnelor.mobile.data

import java.util.Locale

enum class OrderStatus(
    val databaseValue: String,
    val label: String
) {
    NOWE("NOWE", "NOWE"),
    W_TRAKCIE("W_TRAKCIE", "W TRAKCIE"),
    WYKONANY_WYCINEK("WYKONANY_WYCINEK", "WYKONANY WYCIĘTEK"),
    DO_SCALENIA("DO_SCALENIA", "DO SCALENIA"),
    DO_SPRAWDZENIA("DO_SPRAWDZENIA", "DO SPRAWDZENIA"),
    ZAMKNIETE("ZAMKNIETE", "ZAMKNIĘTE");

    companion object {
        fun fromRaw(raw: String): OrderStatus {
            // Uppercases first, then folds the uppercase Polish letters to plain ones, so "
            // zamknięte " becomes "ZAMKNIETE" before matching.
            val normalized = raw
                .trim()
                .uppercase(Locale.ROOT)
                .replace('Ł', 'L')
                .replace('Ą', 'A')
                .replace('Ć', 'C')
                .replace('Ę', 'E')
                .replace('Ń', 'N')
                .replace('Ó', 'O')
                .replace('Ś', 'S')
                .replace('Ź', 'Z')
                .replace('Ż', 'Z')

            // Checks run top to bottom and the first match wins: "WYKONANY_WYCINEK" hits WYCIN
            // before WYKONAN, so it stays WYKONANY_WYCINEK rather than ZAMKNIETE. Blank input
            // gives NOWE, and anything unmatched gives W_TRAKCIE.
            return when {
                normalized.isBlank() -> NOWE
                normalized == "NOWE" || normalized == "NOWY" -> NOWE
                normalized.contains("SCAL") -> DO_SCALENIA
                normalized.contains("PRZEKAZ") || normalized.contains("FORWARD") -> DO_SPRAWDZENIA
                normalized.contains("SPRAWD") -> DO_SPRAWDZENIA
                normalized.contains("WYCIN") -> WYKONANY_WYCINEK
                normalized.contains("ZAMKN") || normalized.contains("WYKONAN") -> ZAMKNIETE
                normalized.contains("TRAK") || normalized.contains("TOK") || normalized.contains("REALIZ") -> W_TRAKCIE
                else -> W_TRAKCIE
            }
        }
    }
}
