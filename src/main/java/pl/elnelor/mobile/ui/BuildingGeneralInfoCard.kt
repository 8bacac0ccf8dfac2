package pl.elnelor.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elnelor.mobile.data.BuildingAssetItem
import pl.elnelor.mobile.data.BuildingContactItem
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem

/**
 * The building's order counts, unit phones and assets. Assets are fetched only on request, so
 * until then the card offers the button that fetches them.
 */
@Composable
internal fun BuildingGeneralInfoCard(
    building: BuildingItem,
    buildingAssetsState: BuildingAssetsState,
    contacts: List<BuildingContactItem>,
    relatedOpenOrders: List<OpenOrderItem>,
    relatedCompletedOrders: List<CompletedOrderItem>,
    onOpenBuildingAssets: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Informacje ogólne", fontWeight = FontWeight.Bold)
            Text("Zlecenia otwarte: ${relatedOpenOrders.size}, wykonane: ${relatedCompletedOrders.size}")
            building.managerContactEmail.takeIf { it.isNotBlank() }?.let { Text("E-mail zarządcy: $it") }
            Text("Telefony do lokali", fontWeight = FontWeight.SemiBold)
            if (contacts.isEmpty()) {
                Text("Brak zapisanych telefonów do lokali.")
            }
            contacts.forEach { contact ->
                Text("Lokal ${contact.localNumber}: ${contact.phoneNumber}")
            }
            Text("Urządzenia i kontakty", fontWeight = FontWeight.SemiBold)
            val response = buildingAssetsState.response
            when {
                buildingAssetsState.loading -> CircularProgressIndicator()
                buildingAssetsState.error != null -> Text(buildingAssetsState.error)
                response == null -> TextButton(onClick = onOpenBuildingAssets) {
                    Text("Pobierz urządzenia i kontakty")
                }
                response.items.isEmpty() -> Text("Brak urządzeń i kontaktów dla tego budynku.")
                else -> buildingAssetGroups(response.items).forEach { group ->
                    DetailCard(group.title, group.items.map(::buildingAssetLine))
                }
            }
        }
    }
}

/** Assets grouped by type, groups in the order their first asset came; a blank type goes under "Inne". */
internal fun buildingAssetGroups(items: List<BuildingAssetItem>): List<BuildingAssetGroup> =
    items.groupBy { it.assetType.trim().ifBlank { "Inne" } }.entries.mapIndexed { index, (title, groupItems) ->
        BuildingAssetGroup(title = title, order = index, items = groupItems)
    }.sortedBy { it.order }

/** One asset as one line: its title, then whichever of description, place, access and contact are filled. */
internal fun buildingAssetLine(item: BuildingAssetItem): String =
    listOf(
        item.title,
        item.description,
        item.locationHint,
        listOf(item.accessType, item.accessValue, item.keyInfo).filter { it.isNotBlank() }.joinToString(" "),
        listOf(item.contactName, item.contactPhone).filter { it.isNotBlank() }.joinToString(" "),
    ).filter { it.isNotBlank() }.joinToString(" • ")
