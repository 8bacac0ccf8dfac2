/*
 * The three kinds of building phone search a query is tagged with.
 */
package pl.elnelor.mobile.ui

internal enum class BuildingPhoneSearchMode {
    LOCAL_ONLY,
    PHONE_OR_LOCAL,
    TEXT
}
