/*
 * Prepares data for the building's general info card: it passes the building, assets state,
 * related open and completed orders and the assets-opening callback through unchanged, and reduces
 * the contacts state to its list.
 */
package pl.elnelor.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem

/**
 * Arguments go to the card by position, so their order must follow its parameter list.
 */
@Composable
internal fun LazyItemScope.BuildingGeneralInfoItem(
    building: BuildingItem,
    buildingAssetsState: BuildingAssetsState,
    contactsState: BuildingContactsState,
    relatedOpenOrders: List<OpenOrderItem>,
    relatedCompletedOrders: List<CompletedOrderItem>,
    onOpenBuildingAssets: () -> Unit
) {
    // Only contactsState.contacts is passed, so the card sees nothing of the contacts state beyond
    // its items.
    BuildingGeneralInfoCard(
        building,
        buildingAssetsState,
        contactsState.contacts,
        relatedOpenOrders,
        relatedCompletedOrders,
        onOpenBuildingAssets
    )
}
