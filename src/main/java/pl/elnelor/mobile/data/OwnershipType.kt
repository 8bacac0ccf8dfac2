/*
 * Classifies free text about a place and settlement type into one of three ownership categories,
 * each carrying a stored value and a display label.
 */
package pl.elnelor.mobile.data

enum class OwnershipType(
    val databaseValue: String,
    val label: String,
) {
    COMMON_PART("CZESC_WSPOLNA", "część wspólna"),
    PRIVATE_UNIT("LOKAL_PRYWATNY", "lokal prywatny"),
    UNSPECIFIED("NIEUSTALONE", "nieustalone");

    companion object {
        fun infer(place: String, settlementType: String): OwnershipType {
            val source = "$place $settlementType".trim().lowercase()
            return when {
                // Private-unit keywords are checked first, so "lokal wspólnoty" yields
                // PRIVATE_UNIT; text matching no rule, including empty text, falls to UNSPECIFIED.
                source.contains("lokal") ||
                    source.contains("mieszkan") ||
                    source.contains("prywat") -> PRIVATE_UNIT
                source.contains("wspolnot") ||
                    source.contains("wspólnot") ||
                    source.contains("zarz") -> COMMON_PART
                source.contains("cz") &&
                    source.contains("wsp") -> COMMON_PART
                source.contains("część wspólna") -> COMMON_PART
                else -> UNSPECIFIED
            }
        }
    }
}
