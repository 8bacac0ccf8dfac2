/*
 * Holds the result of applying photo-recognition suggestions to form values, and builds the status
 * message shown to the user.
 */
package pl.elnelor.mobile.data

data class WaterMeterVisionApplyResult(
    val values: WaterMeterVisionFormValues,
    val visibleSuggestions: List<WaterMeterOcrSuggestion>,
    val appliedSuggestions: List<WaterMeterOcrSuggestion>,
    val conflictSuggestions: List<WaterMeterOcrSuggestion>,
) {
    /**
     * Checks run in order: no visible suggestions wins first, and partialBatchCount only shows
     * once something was applied. For example, 3 visible, 0 applied and a count of 2 gives the
     * second message.
     */
    fun statusMessage(partialBatchCount: Int = 0): String = when {
        visibleSuggestions.isEmpty() -> "Nie rozpoznano danych na zdjęciach. Wpisz je ręcznie lub wykonaj ponowną analizę."
        appliedSuggestions.isEmpty() -> "Rozpoznano ${visibleSuggestions.size} propozycji. Wymagają ręcznej decyzji przed finalizacją."
        partialBatchCount > 0 -> "Zastosowano ${appliedSuggestions.size} propozycji; $partialBatchCount partii nie udało się przeanalizować. Sprawdź Rozpoznane ze zdjęć."
        else -> "Zastosowano ${appliedSuggestions.size} propozycji. Sprawdź Rozpoznane ze zdjęć przed finalizacją."
    }
}
