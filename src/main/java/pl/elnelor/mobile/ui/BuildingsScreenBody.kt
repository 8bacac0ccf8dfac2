package pl.elnelor.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingAssetItem
import pl.elnelor.mobile.data.BuildingContactItem
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.local.LocalDatabaseRepository

/**
 * The BUILDINGS screen: the list of buildings, or the details of selectedBuilding once one is
 * chosen, with the orders of its address from the local database. The phone search dialog shows
 * over the details while showBuildingPhoneSearchDialog is set.
 */
@Composable
internal fun BuildingsScreenBody(
    buildingsViewModel: BuildingsViewModel,
    openOrdersViewModel: OpenOrdersViewModel,
    completedOrdersViewModel: CompletedOrdersViewModel,
    selectedBuilding: MutableState<BuildingItem?>,
    buildingHistoryFilter: MutableState<String>,
    buildingContactsState: MutableState<BuildingContactsState>,
    buildingAssetsState: MutableState<BuildingAssetsState>,
    showBuildingPhoneSearchDialog: MutableState<Boolean>,
    backendRepository: BackendRepository,
    localDatabaseRepository: LocalDatabaseRepository,
    currentUser: DemoUser,
    appScope: CoroutineScope,
    onOpenOrder: (OpenOrderItem) -> Unit,
) {
    val buildingsState by buildingsViewModel.uiState.collectAsState()
    val openOrders = openOrdersViewModel.uiState.collectAsState().value.items
    val completedOrders = completedOrdersViewModel.uiState.collectAsState().value.items
    // The refresh may skip the server within its cooldown after the login's order refresh, which
    // stores only the buildings the orders name; the dictionary brings the server's own list.
    LaunchedEffect(Unit) {
        buildingsViewModel.preloadSessionDictionary(force = true)
    }
    // A refresh of the buildings also stores the orders, so the orders are read again after it.
    LaunchedEffect(buildingsState.buildings) {
        openOrdersViewModel.reloadFromLocal()
        completedOrdersViewModel.reloadFromLocal()
    }
    // The chosen building as the latest list holds it, so a refresh shows through in its details.
    val building = selectedBuilding.value?.let { chosen -> buildingsState.buildings.firstOrNull { it.id == chosen.id } ?: chosen }
    if (building == null) {
        BuildingListContent(buildingsState) { picked ->
            buildingAssetsState.value = BuildingAssetsState()
            buildingHistoryFilter.value = ""
            selectedBuilding.value = picked
        }
        return
    }
    var section by remember(building.id) { mutableStateOf(BuildingDetailsSection.GENERAL) }
    val onOpenBuildingAssets = {
        appScope.launch(Dispatchers.IO) {
            openBuildingAssets(backendRepository, building.address, "", currentUser, buildingAssetsState)
        }
        Unit
    }
    // Unit phones are read again whenever another building is shown, however it was chosen.
    LaunchedEffect(building.id) {
        withContext(Dispatchers.IO) {
            loadSelectedBuildingContacts(localDatabaseRepository, building, buildingContactsState)
        }
    }
    val relatedOpenOrders = openOrders.filter { sameBuildingAddress(it.address, building.address) }
    val relatedCompletedOrders = completedOrders.filter { sameBuildingAddress(it.address, building.address) }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        contentPadding = CreateOrderButtonRoom,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            TextButton(onClick = { selectedBuilding.value = null }) {
                Text("Wróć do listy budynków")
            }
        }
        item { BuildingSectionButtons(section, { section = it }, onOpenBuildingAssets) }
        item {
            BuildingPhoneSearchButton(
                { showBuildingPhoneSearchDialog.value = it },
                buildingAssetsState.value,
                onOpenBuildingAssets
            )
        }
        item { BuildingDetailsCard(building) }
        if (section == BuildingDetailsSection.HISTORY) {
            item {
                OutlinedTextField(
                    value = buildingHistoryFilter.value,
                    onValueChange = { buildingHistoryFilter.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Szukaj w historii zleceń") }
                )
            }
            val filter = buildingHistoryFilter.value.trim()
            items(relatedOpenOrders.filter { orderMatches(filter, it.id, it.orderTitle, it.status, it.issueDescription) }) { order ->
                Column {
                    DetailCard(order.orderTitle.ifBlank { order.id }, listOf("Otwarte: ${order.status}", order.reportedAt).filter { it.isNotBlank() })
                    TextButton(onClick = { onOpenOrder(order) }) { Text("Otwórz zlecenie") }
                }
            }
            items(relatedCompletedOrders.filter { orderMatches(filter, it.id, it.orderTitle, it.actualWork, it.issueDescription) }) { order ->
                DetailCard(order.orderTitle.ifBlank { order.id }, listOf("Wykonane: ${order.completedAt}", order.actualWork).filter { it.isNotBlank() })
            }
        } else {
            item {
                BuildingGeneralInfoItem(
                    building,
                    buildingAssetsState.value,
                    buildingContactsState.value,
                    relatedOpenOrders,
                    relatedCompletedOrders,
                    onOpenBuildingAssets
                )
            }
        }
    }
    if (showBuildingPhoneSearchDialog.value) {
        BuildingPhoneSearchDialog(
            state = buildingAssetsState.value,
            contacts = buildingContactsState.value.contacts,
            onSearch = { query ->
                appScope.launch(Dispatchers.IO) {
                    searchBuildingAssets(backendRepository, building.address, query, currentUser, buildingAssetsState)
                }
            },
            onDismiss = { showBuildingPhoneSearchDialog.value = false }
        )
    }
}

/** The buildings filtered by the query and sorted by the chosen field; a tap picks one. */
@Composable
private fun BuildingListContent(buildingsState: BuildingsUiState, onBuildingTap: (BuildingItem) -> Unit) {
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(BuildingListSort()) }
    val shown = buildingsState.buildings
        .filter { building ->
            query.isBlank() || listOf(building.address, building.manager, building.branch, building.customName)
                .any { it.contains(query.trim(), ignoreCase = true) }
        }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { building: BuildingItem ->
            when (sort.field) {
                BuildingListSortField.ADDRESS -> building.address
                BuildingListSortField.MANAGER -> building.manager
                BuildingListSortField.BRANCH -> building.branch
            }
        })
        .let { if (sort.ascending) it else it.reversed() }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        contentPadding = CreateOrderButtonRoom,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Szukaj budynku") }
            )
        }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BuildingListSortField.values().forEach { field ->
                    FilterChip(
                        selected = sort.field == field,
                        onClick = { sort = sort.next(field) },
                        label = {
                            val arrow = if (sort.field != field) "" else if (sort.ascending) " ↑" else " ↓"
                            Text(buildingSortLabel(field) + arrow)
                        }
                    )
                }
            }
        }
        if (buildingsState.loading) {
            item { CircularProgressIndicator() }
        }
        buildingsState.error?.let { error -> item { Text(error) } }
        if (!buildingsState.loading && shown.isEmpty()) {
            item { Text("Brak budynków.") }
        }
        items(shown, key = { it.id }) { building ->
            Column(modifier = Modifier.fillMaxWidth().clickable { onBuildingTap(building) }) {
                DetailCard(
                    building.address,
                    listOf(building.manager, building.branch).filter { it.isNotBlank() }
                )
            }
        }
    }
}

private fun buildingSortLabel(field: BuildingListSortField): String = when (field) {
    BuildingListSortField.ADDRESS -> "Adres"
    BuildingListSortField.MANAGER -> "Zarządca"
    BuildingListSortField.BRANCH -> "Oddział"
}

private fun orderMatches(filter: String, vararg fields: String): Boolean =
    filter.isBlank() || fields.any { it.contains(filter, ignoreCase = true) }

/**
 * An order belongs to the building when its address is the building's address, alone or followed
 * by a unit ("Długa 5/3", "Długa 5 m. 3"); case and repeated spaces are ignored.
 */
internal fun sameBuildingAddress(orderAddress: String, buildingAddress: String): Boolean {
    val order = orderAddress.trim().replace(Regex("\\s+"), " ").lowercase()
    val building = buildingAddress.trim().replace(Regex("\\s+"), " ").lowercase()
    return building.isNotBlank() && (order == building || order.startsWith("$building/") || order.startsWith("$building "))
}

/** The building of the order's address, as the local database holds it; null when it holds none. */
internal fun findOrderBuilding(localDatabaseRepository: LocalDatabaseRepository, order: OpenOrderItem): BuildingItem? =
    localDatabaseRepository.getBuildings().firstOrNull { sameBuildingAddress(order.address, it.address) }

internal suspend fun loadSelectedBuildingContacts(
    localDatabaseRepository: LocalDatabaseRepository,
    building: BuildingItem,
    buildingContactsState: MutableState<BuildingContactsState>
) {
    runCatching { localDatabaseRepository.getBuildingContacts(building) }
        .onSuccess { contacts -> withContext(Dispatchers.Main) { setBuildingContacts(contacts, buildingContactsState) } }
        .onFailure { throwable -> withContext(Dispatchers.Main) { buildingContactsErrorUpdate(throwable, buildingContactsState) } }
}

/**
 * Fetches the assets and contacts of the building at address (of the order orderId, when one is
 * given) and shows them; the panel is visible and loading until the answer comes.
 */
internal suspend fun openBuildingAssets(
    backendRepository: BackendRepository,
    address: String,
    orderId: String,
    currentUser: DemoUser,
    buildingAssetsState: MutableState<BuildingAssetsState>
) {
    withContext(Dispatchers.Main) {
        buildingAssetsState.value = BuildingAssetsState(visible = true, loading = true, address = address, orderId = orderId)
    }
    runCatching {
        backendRepository.getBuildingAssets(address, "", orderId, "", currentUser.login, currentUser.role.name)
    }.onSuccess { response ->
        withContext(Dispatchers.Main) { openBuildingAssetsSuccess(address, orderId, response, buildingAssetsState) }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) { openBuildingAssetsFailure(address, orderId, throwable, buildingAssetsState) }
    }
}

/** Asks the server for the building's assets that match the query; a unit number needs no server. */
internal suspend fun searchBuildingAssets(
    backendRepository: BackendRepository,
    address: String,
    query: BuildingPhoneSearchQuery,
    currentUser: DemoUser,
    buildingAssetsState: MutableState<BuildingAssetsState>
) {
    if (query.mode == BuildingPhoneSearchMode.LOCAL_ONLY) {
        withContext(Dispatchers.Main) {
            buildingAssetsState.value = BuildingAssetsState(hasSearched = true, contextLabel = "Wyniki wyszukiwania")
        }
        return
    }
    val searchText = if (query.mode == BuildingPhoneSearchMode.PHONE_OR_LOCAL) query.digits else query.normalizedText
    runCatching {
        backendRepository.getBuildingAssets(address, "", "", searchText, currentUser.login, currentUser.role.name)
    }.onSuccess { response ->
        withContext(Dispatchers.Main) { searchBuildingAssetsSuccess(response, buildingAssetsState) }
    }.onFailure { throwable ->
        withContext(Dispatchers.Main) { searchBuildingAssetsFailure(throwable, buildingAssetsState) }
    }
}

/**
 * Reads what was typed: a short number, with or without a letter, is a unit ("12", "12a"); digits
 * with phone punctuation are a phone or a unit; anything else is text.
 */
internal fun buildingPhoneSearchQuery(input: String): BuildingPhoneSearchQuery {
    val normalizedText = input.trim().replace(Regex("\\s+"), " ").lowercase()
    val mode = when {
        normalizedText.matches(Regex("\\d{1,4}[a-z]?")) -> BuildingPhoneSearchMode.LOCAL_ONLY
        normalizedText.matches(Regex("[\\d +()-]+")) -> BuildingPhoneSearchMode.PHONE_OR_LOCAL
        else -> BuildingPhoneSearchMode.TEXT
    }
    return BuildingPhoneSearchQuery(normalizedText, normalizedText.filter(Char::isDigit), mode)
}

/** Unit phones that match the query, then the server's matching assets that have a phone. */
internal fun buildingPhoneSearchResults(
    query: BuildingPhoneSearchQuery,
    contacts: List<BuildingContactItem>,
    assets: List<BuildingAssetItem>
): List<BuildingPhoneSearchResult> {
    val fromContacts = contacts.filter { contact ->
        val localNumber = contact.localNumber.trim().lowercase()
        when (query.mode) {
            BuildingPhoneSearchMode.LOCAL_ONLY -> localNumber == query.normalizedText
            BuildingPhoneSearchMode.PHONE_OR_LOCAL -> localNumber == query.digits || contact.phoneNumber.filter(Char::isDigit).contains(query.digits)
            BuildingPhoneSearchMode.TEXT -> localNumber.contains(query.normalizedText)
        }
    }.map { BuildingPhoneSearchResult("Lokal ${it.localNumber}", it.createdBy, it.phoneNumber, "Telefony do lokali", "0 ${it.localNumber}") }
    val fromAssets = if (query.mode == BuildingPhoneSearchMode.LOCAL_ONLY) emptyList() else assets
        .filter { it.contactPhone.isNotBlank() }
        .map { BuildingPhoneSearchResult(it.contactName.ifBlank { it.title }, it.title, it.contactPhone, "Urządzenia i kontakty", "1 ${it.title}") }
    return (fromContacts + fromAssets).sortedBy { it.sortKey }
}

@Composable
private fun BuildingPhoneSearchDialog(
    state: BuildingAssetsState,
    contacts: List<BuildingContactItem>,
    onSearch: (BuildingPhoneSearchQuery) -> Unit,
    onDismiss: () -> Unit
) {
    var input by remember { mutableStateOf("") }
    var query by remember { mutableStateOf<BuildingPhoneSearchQuery?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Wyszukaj telefon") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Lokal, telefon lub nazwa") }
                )
                val asked = query
                when {
                    state.loading -> CircularProgressIndicator()
                    state.error != null -> Text(state.error)
                    asked != null && state.hasSearched -> {
                        val results = buildingPhoneSearchResults(asked, contacts, state.response?.items.orEmpty())
                        Text(state.contextLabel)
                        if (results.isEmpty()) Text("Nic nie znaleziono.")
                        results.forEach { Text("${it.title}: ${it.phone} (${it.source})") }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val built = buildingPhoneSearchQuery(input)
                query = built
                onSearch(built)
            }) { Text("Szukaj") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Zamknij") }
        }
    )
}

/**
 * The assets of an order's building, over the order's details while the state is visible; closing
 * it clears the state.
 */
@Composable
internal fun BuildingAssetsDialog(buildingAssetsState: MutableState<BuildingAssetsState>) {
    val state = buildingAssetsState.value
    if (!state.visible) return
    val response = state.response
    AlertDialog(
        onDismissRequest = { buildingAssetsState.value = BuildingAssetsState() },
        title = { Text("Urządzenia i kontakty: ${state.address}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                when {
                    state.loading -> CircularProgressIndicator()
                    state.error != null -> Text(state.error)
                    response == null || response.items.isEmpty() -> Text("Brak urządzeń i kontaktów dla tego budynku.")
                    else -> buildingAssetGroups(response.items).forEach { group ->
                        DetailCard(group.title, group.items.map(::buildingAssetLine))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { buildingAssetsState.value = BuildingAssetsState() }) { Text("Zamknij") }
        }
    )
}
