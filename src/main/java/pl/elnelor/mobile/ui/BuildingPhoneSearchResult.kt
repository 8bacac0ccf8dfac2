/*
 * One phone search hit with display text, phone, source and sort key.
 */
package pl.elnelor.mobile.ui

internal data class BuildingPhoneSearchResult(
    val title: String,
    val subtitle: String,
    val phone: String,
    val source: String,
    val sortKey: String
)
