/*
 * Enumerates admin next-step choices, each pairing a displayed label with a step value, an
 * optional close follow-up value and a close-order flag.
 */
package pl.elnelor.mobile.ui

internal enum class AdminNextStepOption(
    val label: String,
    val stepValue: String,
    val closeFollowUpValue: String = "",
    val forceCloseOrder: Boolean = false
) {
    CLOSE("Zamknij", "Zamknij", forceCloseOrder = true),
    /**
     * Shares CLOSE's step value, so only the follow-up value sets this and FURTHER_WORK apart from
     * CLOSE.
     */
    OBSERVATION("Obserwacja", "Zamknij", closeFollowUpValue = "Obserwacja", forceCloseOrder = true),
    FURTHER_WORK("Dalsze prace", "Zamknij", closeFollowUpValue = "Dalsze prace", forceCloseOrder = true),
    SEND_OFFER("Wyślij ofertę", "Wyślij ofertę", forceCloseOrder = true),
    CONTACT_TENANT("Skontaktować się z lokatorem", "Skontaktować się z lokatorem", forceCloseOrder = true),
    WAIT_APPROVAL("Czekamy na akceptację", "Czekamy na akceptację", forceCloseOrder = true),
    /**
     * Only option leaving forceCloseOrder false.
     */
    OTHER("Inna decyzja", "Inna decyzja")
}
