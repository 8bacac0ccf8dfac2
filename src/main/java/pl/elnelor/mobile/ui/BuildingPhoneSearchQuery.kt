/*
 * Pairs a search query's normalized text and digits with its mode.
 */
package pl.elnelor.mobile.ui

internal data class BuildingPhoneSearchQuery(
    val normalizedText: String,
    val digits: String,
    val mode: BuildingPhoneSearchMode
)
