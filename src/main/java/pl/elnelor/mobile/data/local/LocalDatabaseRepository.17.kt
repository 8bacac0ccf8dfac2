package pl.elnelor.mobile.data.local

import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Log
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.BuildingRegistryData
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.StableIds
import java.util.Locale

// This file shows one part of the LocalDatabaseRepository class: the helpers that read the latest
// order time log, material, review snapshot and priority, merge notes, and run the remote import and merge steps.
// Members of the class used here that are declared elsewhere:
//   companion object: syncStatusState, lastSuccessfulSyncElapsedRealtime, PendingReviewSnapshot
//   private fun processPendingSyncActionsLocked(repository: BackendRepository, s: String? = null)
//   private fun replaceImportedOpenOrdersSnapshot(db: SQLiteDatabase, openOrders: List<OpenOrderItem>)
//   private fun replaceImportedCompletedOrdersSnapshot(db: SQLiteDatabase, completedOrders: List<CompletedOrderItem>)
//   private fun replaceImportedReviewItemsSnapshot(db: SQLiteDatabase, reviewItems: List<ReviewItem>)
//   private fun snapshotTechnicianAssignments(db: SQLiteDatabase): List<TechnicianAssignmentSnapshot>
//   private fun parseAddressParts(address: String, s: String? = null): AddressParts
//   private fun buildBuildingCoverageKey(address: String, managerId: String, managerName: String): String
//   private fun normalizeManualPriority(rawPriority: String): String
//   private class TechnicianAssignmentSnapshot
//   replaceImportedSnapshot (by name only)
class LocalDatabaseRepository {
    private var helper: SystemRegistryDatabaseHelper
    private val localPrefs: SharedPreferences
    private val buildingIdMap = mutableMapOf<String, String>()

    private fun getLatestOrderTimeLogText(db: SQLiteDatabase, orderId: String): String {
        // Only the newest row by created_at is read. A missing row or a NULL column gives "".
        db.query(
            "order_time_logs",
            arrayOf("working_time_text"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            "created_at DESC",
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0).orEmpty()
        }
        return ""
    }

    private fun getLatestOrderMaterialText(db: SQLiteDatabase, orderId: String): String {
        // Same rule as the time log: newest row by created_at, "" when absent or NULL.
        db.query(
            "order_materials",
            arrayOf("material_name_text"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            "created_at DESC",
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0).orEmpty()
        }
        return ""
    }

    // Odtwarzamy ostatnie pola review cache dla zlecenia.
    private fun getLatestPendingReviewSnapshot(db: SQLiteDatabase, orderId: String): PendingReviewSnapshot? {
        db.query(
            "review_items_cache",
            arrayOf("work_done", "working_time", "material", "invoice_data"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            "saved_at DESC",
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return PendingReviewSnapshot(
                workDone = cursor.getString(0).orEmpty(),
                workingTime = cursor.getString(1).orEmpty(),
                material = cursor.getString(2).orEmpty(),
                invoiceData = cursor.getString(3).orEmpty()
            )
        }
    }

    // Wyciągamy tylko treść z sekcji Dane do FV z notatki ustaleń.
    private fun extractInvoiceDataFromNotes(notes: String): String {
        val marker = "Dane do FV:"
        val markerIndex = notes.indexOf(marker)
        if (markerIndex < 0) return ""
        return notes.substring(markerIndex + marker.length).trim()
    }

    /**
     * A missing order gives "". Callers cannot tell that apart from an order whose priority is
     * empty.
     */
    private fun getOrderPriority(db: SQLiteDatabase, orderId: String): String {
        db.query(
            "orders",
            arrayOf("priority"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0).orEmpty()
        }
        return ""
    }

    /**
     * A missing order gives 0, the same value as an order that was never reopened.
     */
    private fun getOrderReopenCount(db: SQLiteDatabase, orderId: String): Int {
        db.query(
            "orders",
            arrayOf("reopen_count"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    // Obniżamy priorytet o jeden stopień w skali normalny -> pilny -> awaryjny.
    private fun downgradePriorityOneLevel(rawPriority: String): String {
        // Only "awaryjny" steps down to "pilny". Every other value, including "pilny" and
        // "normalny", ends as "normalny".
        return if (normalizeManualPriority(rawPriority) == "awaryjny") "pilny" else "normalny"
    }

    // Nie nadpisujemy pełnej historii ustaleń jedną ostatnią wartością.
    private fun mergeOrderNotes(existing: String, incoming: String): String {
        val base = existing.trim()
        val extra = incoming.trim()
        if (extra.isBlank()) return base
        if (base.isBlank()) return extra
        if (base.contains(extra)) return base
        return "$base\n\n$extra"
    }

    /**
     * Unlike mergeOrderNotes, only an exact match ignoring case is treated as a duplicate. So
     * "Wymiana" after "wymiana" is kept once, but a partial overlap is appended on a new line.
     */
    private fun mergeActualWork(existing: String, incoming: String): String {
        val base = existing.trim()
        val extra = incoming.trim()
        if (extra.isBlank()) return base
        if (base.isBlank()) return extra
        if (base.equals(extra, ignoreCase = true)) return base
        return "$base\n$extra"
    }

    private fun importFromRemoteLocked(backendRepository: BackendRepository) {
        syncStatusState.value = syncStatusState.value.copy(isRefreshing = true, errorMessage = null)
        // Pending local actions are pushed before the server lists are fetched. Any failure there
        // is swallowed, so the pull still runs.
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        // All network fetches finish before the transaction opens, so the database is never held
        // in a transaction while waiting on the backend.
        val openOrders = backendRepository.getOpenOrders()
        val completedOrders = limitCompletedOrdersForLocalCache(backendRepository.getCompletedOrders())
        val reviewItems = backendRepository.getReviewItems()
        
        val registryBuildings = loadAuthoritativeBuildingsForLocalCache(
            backendRepository = backendRepository,
            openOrders = openOrders,
            completedOrders = completedOrders
        )
        
        // Mappings from a previous import are dropped before the tables are rebuilt.
        buildingIdMap.clear()

        try {
            val writableDb = helper.writableDatabase
            // Cache clear and snapshot replacement share one transaction. If either throws before
            // setTransactionSuccessful, endTransaction rolls both back and the previous local data
            // stays.
            writableDb.beginTransaction()
            try {
                // Taken before maybeClearVolatileOrderCache runs, so whatever that clear removes
                // is still captured and can be passed to replaceImportedSnapshot.
                val technicianAssignmentSnapshots = snapshotTechnicianAssignments(writableDb)
                maybeClearVolatileOrderCache(writableDb)
                replaceImportedSnapshot(
                    db = writableDb,
                    registryBuildings = registryBuildings,
                    openOrders = openOrders,
                    completedOrders = completedOrders,
                    reviewItems = reviewItems,
                    technicianAssignments = technicianAssignmentSnapshots
                )
                writableDb.setTransactionSuccessful()
                // Elapsed realtime is recorded alongside wall-clock time. It does not jump when
                // the device clock is changed.
                lastSuccessfulSyncElapsedRealtime = SystemClock.elapsedRealtime()
                syncStatusState.value = SyncStatus(
                    isRefreshing = false,
                    lastSuccessAtMillis = System.currentTimeMillis(),
                    errorMessage = null
                )
                Log.i("LocalDatabaseRepository", "Import zakonczony - building_id spojne z tabela buildings")
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            // The previous lastSuccessAtMillis is kept. Only the refresh flag and error text
            // change before the error is rethrown to the caller.
            syncStatusState.value = syncStatusState.value.copy(
                isRefreshing = false,
                errorMessage = error.message ?: "Nie udalo sie zsynchronizowac danych"
            )
            throw error
        }
    }

    /**
     * Refreshes only open orders. Buildings, completed orders and review items are left as they
     * are, apart from what the periodic cache clear removes.
     */
    private fun importOpenOrdersFromRemoteLocked(backendRepository: BackendRepository) {
        syncStatusState.value = syncStatusState.value.copy(isRefreshing = true, errorMessage = null)
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        val openOrders = backendRepository.getOpenOrders()

        buildingIdMap.clear()

        try {
            val writableDb = helper.writableDatabase
            writableDb.beginTransaction()
            try {
                maybeClearVolatileOrderCache(writableDb)
                replaceImportedOpenOrdersSnapshot(
                    db = writableDb,
                    openOrders = openOrders
                )
                writableDb.setTransactionSuccessful()
                lastSuccessfulSyncElapsedRealtime = SystemClock.elapsedRealtime()
                syncStatusState.value = SyncStatus(
                    isRefreshing = false,
                    lastSuccessAtMillis = System.currentTimeMillis(),
                    errorMessage = null
                )
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            syncStatusState.value = syncStatusState.value.copy(
                isRefreshing = false,
                errorMessage = error.message ?: "Nie udalo sie odswiezyc zlecen otwartych"
            )
            throw error
        }
    }

    private fun importCompletedOrdersFromRemoteLocked(backendRepository: BackendRepository) {
        syncStatusState.value = syncStatusState.value.copy(isRefreshing = true, errorMessage = null)
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        // The same limit hook as the full import is applied before writing.
        val completedOrders = limitCompletedOrdersForLocalCache(backendRepository.getCompletedOrders())

        buildingIdMap.clear()

        try {
            val writableDb = helper.writableDatabase
            writableDb.beginTransaction()
            try {
                maybeClearVolatileOrderCache(writableDb)
                replaceImportedCompletedOrdersSnapshot(
                    db = writableDb,
                    completedOrders = completedOrders
                )
                writableDb.setTransactionSuccessful()
                lastSuccessfulSyncElapsedRealtime = SystemClock.elapsedRealtime()
                syncStatusState.value = SyncStatus(
                    isRefreshing = false,
                    lastSuccessAtMillis = System.currentTimeMillis(),
                    errorMessage = null
                )
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            syncStatusState.value = syncStatusState.value.copy(
                isRefreshing = false,
                errorMessage = error.message ?: "Nie udalo sie odswiezyc zlecen wykonanych"
            )
            throw error
        }
    }

    /**
     * Unlike the other imports, this one leaves buildingIdMap untouched unless the periodic cache
     * clear runs.
     */
    private fun importReviewItemsFromRemoteLocked(backendRepository: BackendRepository) {
        syncStatusState.value = syncStatusState.value.copy(isRefreshing = true, errorMessage = null)
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        val reviewItems = backendRepository.getReviewItems()

        try {
            val writableDb = helper.writableDatabase
            writableDb.beginTransaction()
            try {
                maybeClearVolatileOrderCache(writableDb)
                replaceImportedReviewItemsSnapshot(
                    db = writableDb,
                    reviewItems = reviewItems
                )
                writableDb.setTransactionSuccessful()
                lastSuccessfulSyncElapsedRealtime = SystemClock.elapsedRealtime()
                syncStatusState.value = SyncStatus(
                    isRefreshing = false,
                    lastSuccessAtMillis = System.currentTimeMillis(),
                    errorMessage = null
                )
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            syncStatusState.value = syncStatusState.value.copy(
                isRefreshing = false,
                errorMessage = error.message ?: "Nie udalo sie odswiezyc kolejki zatwierdzen"
            )
            throw error
        }
    }

    private fun limitCompletedOrdersForLocalCache(completedOrders: List<CompletedOrderItem>): List<CompletedOrderItem> = completedOrders

    // Czyścimy lokalny cache zleceń co najwyżej raz na 15 minut.
    private fun maybeClearVolatileOrderCache(db: SQLiteDatabase) {
        val now = System.currentTimeMillis()
        val lastClearAt = localPrefs.getLong("last_volatile_cache_clear_at", 0L)
        // The window is 15 * 60 * 1000 = 900000 ms. A stored 0 means no clear has been recorded
        // yet, so the first call always clears.
        if (lastClearAt > 0L && now - lastClearAt < 15L * 60L * 1000L) return
        helper.clearVolatileOrderCacheForServerTruth(db)
        localPrefs.edit()
            .putLong("last_volatile_cache_clear_at", now)
            .apply()
        // The clear invalidates any cached building id mappings, so they are dropped as well.
        buildingIdMap.clear()
        Log.i("LocalDatabaseRepository", "Wyczyszczono lokalny cache zlecen przed odbudowa z serwera")
    }

    private fun loadAuthoritativeBuildingsForLocalCache(
        backendRepository: BackendRepository,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ): List<BuildingItem> {
        val apiBuildings = backendRepository.getBuildings()
        return mergeBuildingsForLocalCache(
            primary = apiBuildings,
            fallback = buildOrderFallbackBuildingsForLocalCache(openOrders, completedOrders)
        )
    }

    /**
     * Builds building entries from orders for addresses the API may not list. Orders with a blank
     * address are skipped. Completed orders come second, so on a shared id they replace the
     * open-order entry.
     */
    private fun buildOrderFallbackBuildingsForLocalCache(
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ): List<BuildingItem> {
        val result = LinkedHashMap<String, BuildingItem>()
        openOrders
            .forEach { order ->
                val address = order.address.ifBlank { return@forEach }
                val parts = parseAddressParts(address)
                registerFallbackBuilding(
                    result = result,
                    item = BuildingItem(
                        id = order.identifiers.buildingId,
                        manager = order.manager,
                        address = address,
                        registry = BuildingRegistryData(
                            buildingId = order.identifiers.buildingId,
                            managerId = order.identifiers.managerId,
                            address = address,
                            street = parts.street,
                            buildingNumber = parts.buildingNumber,
                            localNumber = parts.localNumber,
                            buildingType = order.buildingType,
                            isActive = true
                        )
                    )
                )
            }
        completedOrders
            .forEach { order ->
                val address = order.address.ifBlank { return@forEach }
                val parts = parseAddressParts(address)
                registerFallbackBuilding(
                    result = result,
                    item = BuildingItem(
                        id = order.identifiers.buildingId,
                        manager = order.responsibility.manager.name,
                        address = address,
                        registry = BuildingRegistryData(
                            buildingId = order.identifiers.buildingId,
                            managerId = order.identifiers.managerId,
                            address = address,
                            street = parts.street,
                            buildingNumber = parts.buildingNumber,
                            localNumber = parts.localNumber,
                            buildingType = order.requestData.buildingType,
                            isActive = true
                        )
                    )
                )
            }
        return result.values.toList()
    }

    private fun registerFallbackBuilding(
        result: LinkedHashMap<String, BuildingItem>,
        item: BuildingItem
    ) {
        // Orders with no building id get one derived from address, manager and building type. The
        // registry copy below is given the same id so the two never diverge.
        val id = item.id.ifBlank {
            StableIds.entity(
                "building",
                item.address,
                item.manager,
                item.registry.buildingType
            )
        }
        normalizeScopeValue(item.address)
        result[id] = item.copy(
            id = id,
            registry = item.registry.copy(
                buildingId = id
            )
        )
    }

    /**
     * API buildings always win. Every primary item is registered and covers its key. A fallback
     * item is added only when its coverage key is non-blank and not yet covered. For example, if
     * the API already lists an address under a manager, an order at that same address and manager
     * adds nothing.
     */
    private fun mergeBuildingsForLocalCache(
        primary: List<BuildingItem>,
        fallback: List<BuildingItem>
    ): List<BuildingItem> {
        val result = LinkedHashMap<String, BuildingItem>()
        val coveredKeys = LinkedHashSet<String>()
        primary.forEach { item ->
            registerMergedBuilding(result, coveredKeys, item)
        }
        fallback.forEach { item ->
            val coverageKey = buildBuildingCoverageKey(
                address = item.address,
                managerId = item.registry.managerId,
                managerName = item.manager
            )
            // The key is built from the raw registry managerId, which may be blank here.
            // registerMergedBuilding derives an id before building its own key.
            if (coverageKey.isBlank() || coveredKeys.contains(coverageKey)) return@forEach
            registerMergedBuilding(result, coveredKeys, item)
        }
        return result.values.toList()
    }

    private fun registerMergedBuilding(
        result: LinkedHashMap<String, BuildingItem>,
        coveredKeys: MutableSet<String>,
        item: BuildingItem
    ) {
        val managerId = item.registry.managerId.ifBlank {
            // A blank manager id is derived from the manager name. When the name is blank too,
            // "NIEZNANY" is used, so every nameless manager gets the same input.
            StableIds.entity("manager", item.manager.ifBlank { "NIEZNANY" })
        }
        // Unlike the fallback derivation, branch and customName also feed the derived building id.
        val id = item.id.ifBlank {
            StableIds.entity(
                "building",
                item.address,
                item.manager,
                item.branch,
                item.customName,
                item.registry.buildingType
            )
        }
        val coverageKey = buildBuildingCoverageKey(item.address, managerId, item.manager)
        // Entries are keyed by id. A later item with the same id replaces the earlier value but
        // keeps the earlier position in the LinkedHashMap.
        result[id] = item.copy(
            id = id,
            registry = item.registry.copy(
                buildingId = id,
                managerId = managerId
            )
        )
        // Blank keys are never recorded, so they can never block a fallback item.
        if (coverageKey.isNotBlank()) coveredKeys.add(coverageKey)
    }

    private fun normalizeScopeValue(value: String): String = value
        .trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")

}
