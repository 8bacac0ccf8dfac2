package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Log
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.StableIds

class LocalDatabaseRepository {
    private lateinit var helper: SystemRegistryDatabaseHelper
    private val buildingIdMap: MutableMap<String, String> = mutableMapOf()
    
    suspend fun refreshCompletedOrdersFromRemote(
        backendRepository: BackendRepository,
        force: Boolean
    ) {
        syncMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // Skip unless forced when the last successful sync finished less than two seconds ago.
            if (!force && lastSuccessfulSyncElapsedRealtime > 0L && now - lastSuccessfulSyncElapsedRealtime < 2_000) {
                return
            }
            withLocalDatabaseRecoveryLocked {
                importCompletedOrdersFromRemoteLocked(backendRepository)
            }
        }
    }

    suspend fun refreshReviewItemsFromRemote(backendRepository: BackendRepository, force: Boolean = false) {
        syncMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // Skip unless forced when the last successful sync finished less than two seconds ago.
            if (!force && lastSuccessfulSyncElapsedRealtime > 0L && now - lastSuccessfulSyncElapsedRealtime < 2_000) {
                return
            }
            withLocalDatabaseRecoveryLocked {
                importReviewItemsFromRemoteLocked(backendRepository)
            }
        }
    }

    suspend fun forceRefreshAll(backendRepository: BackendRepository) {
        syncMutex.withLock {
            // No two-second skip here; this always imports.
            withLocalDatabaseRecoveryLocked {
                importFromRemoteLocked(backendRepository)
            }
        }
    }

    // Runs the block; on a recoverable SQLite failure rebuilds the database and runs it once more.
    private fun <T> withLocalDatabaseRecoveryLocked(block: () -> T): T {
        return try {
            block()
        } catch (throwable: Throwable) {
            if (!shouldRecreateLocalDatabase(throwable)) {
                throw throwable
            }
            Log.w("LocalDatabaseRepository", "Retrying sync after SQLite readonly/dbmoved recovery", throwable)
            recreateLocalDatabase()
            initializeDatabaseSchema()
            block()
        }
    }
    
    suspend fun refreshBuildingDictionary(backendRepository: BackendRepository) {
        syncMutex.withLock {
            // Buildings are fetched outside the recovery wrapper, so a database retry reuses them
            // without a second remote call.
            val buildings = backendRepository.getBuildings()
            withLocalDatabaseRecoveryLocked {
                val db = helper.writableDatabase
                db.beginTransaction()
                try {
                    upsertBuildings(db, buildings)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }
    
    fun clearSessionScopedData() {
        withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // The retained scope is read inside the same transaction, before any delete, so
                // every table is pruned against one consistent id set.
                val retainedLocalScope = collectRetainedLocalScope(db)
                db.delete("review_items_cache", null, null)
                deleteRowsOutsideOrderScope(db, "order_quotes", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "attachments", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_notes", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_materials", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_time_logs", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_assignments", retainedLocalScope.orderIds)
                // Child tables are pruned first and orders only afterwards, so no child row is
                // left pointing at a removed order.
                deleteOrdersOutsideRetainedScope(db, retainedLocalScope.orderIds)
                // Contacts are pruned before buildings for the same parent-after-child order.
                deleteRowsOutsideIdScope(db, "building_contacts", "building_id", retainedLocalScope.buildingIds)
                deleteRowsOutsideIdScope(db, "technicians", "technician_id", retainedLocalScope.technicianIds)
                deleteRowsOutsideIdScope(db, "users", "user_id", retainedLocalScope.userIds)
                deleteRowsOutsideIdScope(db, "buildings", "building_id", retainedLocalScope.buildingIds)
                deleteRowsOutsideIdScope(db, "managers", "manager_id", retainedLocalScope.managerIds)
                db.delete("user_activity_log", null, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        buildingIdMap.clear()
        // Zero means no sync recorded, which disables the two-second skip for the next refresh.
        lastSuccessfulSyncElapsedRealtime = 0L
        syncStatusState.value = SyncStatus()
    }

    fun wipeAllLocalData() {
        recreateLocalDatabase()
        // The schema is recreated at once so later calls find the tables.
        initializeDatabaseSchema()
    }

    fun deleteOrderBySystemId(orderSystemId: String): Boolean {
        val normalized = orderSystemId.trim()
        if (normalized.isBlank()) return false
        return withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // Review items for the order go in the same transaction, so they never outlive the
                // order row.
                db.delete("review_items_cache", "order_id = ?", arrayOf(normalized))
                val deletedRows = db.delete("orders", "order_id = ?", arrayOf(normalized))
                db.setTransactionSuccessful()
                // True only when an orders row was actually removed.
                deletedRows > 0
            } finally {
                db.endTransaction()
            }
        }
    }

    fun deleteReviewItemByFileName(fileName: String): Boolean {
        val normalized = fileName.trim()
        if (normalized.isBlank()) return false
        // The name is remembered even when no cached row matches, in which case this returns
        // false.
        rememberHiddenReviewFileName(normalized)
        val db = helper.writableDatabase
        val deletedRows = db.delete("review_items_cache", "file_name = ?", arrayOf(normalized))
        return deletedRows > 0
    }

    fun recordUserActivity(
        userLogin: String,
        userName: String,
        userRole: String,
        screenName: String,
        actionName: String,
        targetRef: String = "",
        details: String = "",
        resultText: String = ""
    ) {
        val normalizedLogin = userLogin.trim()
        val normalizedAction = actionName.trim()
        // A blank login or action records nothing.
        if (normalizedLogin.isBlank() || normalizedAction.isBlank()) return
        val createdAt = Instant.now().toString()
        // The id includes the timestamp, so repeated identical actions get separate rows; an
        // identical id replaces the earlier row.
        val activityId = StableIds.entity(
            "user-activity",
            normalizedLogin,
            screenName.trim(),
            normalizedAction,
            targetRef.trim(),
            createdAt
        )
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("activity_id", activityId)
            put("user_login", normalizedLogin)
            put("user_name", userName.trim())
            put("user_role", userRole.trim())
            put("screen_name", screenName.trim())
            put("action_name", normalizedAction)
            put("target_ref", targetRef.trim())
            put("details", details.trim())
            put("result_text", resultText.trim())
            put("created_at", createdAt)
        }
        db.insertWithOnConflict("user_activity_log", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        /**
         * Kept in the companion, so the lock, status and sync timestamp are shared by every
         * instance.
         */
        private val syncMutex = Mutex()
        private val syncStatusState: MutableStateFlow<SyncStatus> = MutableStateFlow(SyncStatus())
        /**
         * Elapsed realtime is monotonic, so wall-clock changes do not affect the skip window.
         */
        private var lastSuccessfulSyncElapsedRealtime: Long = 0L
    }
}
