package pl.elnelor.mobile.ui

/**
 * value repeats the constant name in plain ASCII; label is display text with Polish diacritics.
 */
enum class BuildingCoSeasonStatus(val value: String, val label: String) {
    SPUSZCZONY("SPUSZCZONY", "Spuszczony"),
    NAPELNIONY("NAPELNIONY", "Napełniony"),
    NIEUSTALONY("NIEUSTALONY", "Nieustalony")
}

/** The status whose code matches the raw value, whatever its case; null for an unknown one. */
internal fun buildingCoSeasonStatusFromRaw(raw: String): BuildingCoSeasonStatus? =
    BuildingCoSeasonStatus.entries.firstOrNull { it.value.equals(raw.trim(), ignoreCase = true) }
