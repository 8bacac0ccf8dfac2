/*
 * Pairs each offer type with a short label and a longer document title.
 */
package pl.elnelor.mobile.ui

internal enum class AdminOfferTypeOption(
    val label: String,
    val documentTitle: String
) {
    /**
     * Entry order sets the order of values() and ordinal, so reordering entries changes both.
     */
    REPAIR("Naprawa / serwis", "Oferta wykonania naprawy"),
    HYDRAULICS("Hydraulika", "Oferta prac hydraulicznych"),
    ELECTRICAL("Elektryka / domofon", "Oferta prac elektrycznych i domofonowych"),
    CONSTRUCTION("Budowlane", "Oferta prac budowlanych"),
    ROOF("Dach / komin", "Oferta prac dachowych i kominowych"),
    INSPECTION("Przegląd / ustalenia", "Oferta po oględzinach")
}
