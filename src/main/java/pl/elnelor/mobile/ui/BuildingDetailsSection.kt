/*
 * The three building detail sections, in declaration order: general, assets, history.
 */
package pl.elnelor.mobile.ui

enum class BuildingDetailsSection {
    GENERAL,
    ASSETS,
    HISTORY
}
