package pl.elnelor.mobile.data.local

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.elnelor.mobile.data.BackendRepository

class LocalDatabaseRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * This is a var because recreateLocalDatabase replaces it. Read helper at each use rather than
     * keeping an earlier instance.
     */
    private var helper = SystemRegistryDatabaseHelper(appContext)
    private val localPrefs = appContext.getSharedPreferences(LOCAL_PREFS_NAME, Context.MODE_PRIVATE)
    private val buildingIdMap = mutableMapOf<String, String>()

    /**
     * Backed by companion state, so every instance observes and resets the same status.
     */
    val syncStatus: StateFlow<SyncStatus>
        get() = syncStatusState.asStateFlow()

    /**
     * Initializers run in declaration order, so this init runs before the projection and query
     * properties below exist. Anything ensureLocalDatabaseReady touches must be declared above
     * this block.
     */
    init {
        ensureLocalDatabaseReady()
    }

    /**
     * The aliased columns at the end depend on the latest_assignment and assignment_user aliases
     * defined in orderQueryWithLatestAssignment. Rename both together.
     */
    private val orderProjectionWithAssignment = arrayOf(
        "o.order_id",
        "o.external_order_id",
        "o.record_state",
        "o.building_id",
        "o.address_snapshot",
        "o.street",
        "o.building_number",
        "o.local_number",
        "o.manager_id",
        "o.manager_name",
        "o.reported_by_user_id",
        "o.reported_by_name",
        "o.created_by_user_id",
        "o.ownership_scope",
        "o.title",
        "o.description",
        "o.findings",
        "o.place_details",
        "o.contact_phone",
        "o.building_type",
        "o.order_category",
        "o.priority",
        "o.current_status_code",
        "o.raw_status",
        "o.source_type",
        "o.order_type",
        "o.parent_order_id",
        "o.force_invoice",
        "o.source_sheet",
        "o.visibility_scope",
        "o.planned_start_at",
        "o.planned_end_at",
        "o.actual_start_at",
        "o.actual_end_at",
        "o.running_time_text",
        "o.rides_text",
        "o.planned_time_text",
        "o.final_time_text",
        "o.working_material_text",
        "o.planned_material_text",
        "o.actual_material_text",
        "o.actual_work_text",
        "o.notes_text",
        "o.reminder_text",
        "o.settlement_type",
        "o.net_price_text",
        "o.planned_net_price_text",
        "o.planned_cost",
        "o.actual_cost",
        "o.settlement_status",
        "o.invoice_status",
        "o.requires_review",
        "o.conflict_flag",
        "o.to_verify_flag",
        "o.created_at",
        "o.updated_at",
        "o.closed_at",
        "o.reopened_at",
        "o.reopen_count",
        "o.workflow_status_code",
        "o.worker_approved",
        "o.worker_approved_by",
        "o.worker_approved_at",
        "o.manager_approved",
        "o.manager_approved_by",
        "o.manager_approved_at",
        "o.admin_approved",
        "o.admin_approved_by",
        "o.admin_approved_at",
        "o.invoice_approved",
        "o.invoice_approved_by",
        "o.invoice_approved_at",
        "o.workflow_history_json",
        "latest_assignment.technician_id AS assigned_technician_id",
        "assignment_user.full_name AS assigned_technician_name",
        "assignment_user.login AS assigned_technician_login",
    )

    /**
     * Picks each order's newest assignment by matching MAX(assigned_at). If two assignments tie on
     * that time, both match and the order comes back once per tied row. Assignments with a NULL
     * assigned_at never match. Orders with no assignment still appear, with NULL technician
     * columns.
     */
    private val orderQueryWithLatestAssignment =
        """
        FROM orders o
        LEFT JOIN (
            SELECT oa.order_id, oa.technician_id, oa.assigned_at
            FROM order_assignments oa
            INNER JOIN (
                SELECT order_id, MAX(assigned_at) AS max_assigned_at
                FROM order_assignments
                GROUP BY order_id
            ) latest
                ON latest.order_id = oa.order_id
               AND latest.max_assigned_at = oa.assigned_at
        ) latest_assignment ON latest_assignment.order_id = o.order_id
        LEFT JOIN technicians assignment_technician
            ON assignment_technician.technician_id = latest_assignment.technician_id
        LEFT JOIN users assignment_user
            ON assignment_user.user_id = assignment_technician.user_id
        """.trimIndent()

    /**
     * Recovery is tried only once. Errors that don't match shouldRecreateLocalDatabase are
     * rethrown unchanged, and a failure of the second initializeDatabaseSchema call propagates to
     * the constructor.
     */
    private fun ensureLocalDatabaseReady() {
        runCatching {
            initializeDatabaseSchema()
        }.onFailure { throwable ->
            if (!shouldRecreateLocalDatabase(throwable)) {
                throw throwable
            }

            Log.w(LOG_TAG, "Recreating local cache after SQLite readonly/dbmoved error", throwable)
            recreateLocalDatabase()
            initializeDatabaseSchema()
        }
    }

    private fun initializeDatabaseSchema() {
        // All schema steps share this writable handle, so any SQLite error raised here reaches
        // ensureLocalDatabaseReady.
        val db = helper.writableDatabase
        ensureReviewItemsCacheColumns(db)
        ensureOrdersWorkflowColumns(db)
        helper.createPendingSyncSchema(db)
    }

    private fun shouldRecreateLocalDatabase(throwable: Throwable): Boolean {
        // Walks the whole cause chain, so a wrapped SQLiteException still counts. Matching is by
        // message text only. A null message is treated as empty and never matches.
        return generateSequence(throwable) { it.cause }.any { cause ->
            val message = cause.message.orEmpty()
            cause is SQLiteException && (
                message.contains("readonly", ignoreCase = true) ||
                    message.contains("read-only", ignoreCase = true) ||
                    message.contains("dbmoved", ignoreCase = true) ||
                    message.contains("1032", ignoreCase = true)
                )
        }
    }

    /**
     * The helper is closed before its files are deleted, and a failure to close is ignored. Prefs,
     * the building map and the sync status are cleared so nothing refers to the deleted data.
     * Resetting the timestamp to 0 disables the cooldown, so the next refresh always imports.
     */
    private fun recreateLocalDatabase() {
        runCatching { helper.close() }
        deleteLocalDatabaseFiles()
        helper = SystemRegistryDatabaseHelper(appContext)
        // apply() writes asynchronously. The in-memory prefs are empty right away, but the disk
        // write may finish later.
        localPrefs.edit().clear().apply()
        buildingIdMap.clear()
        lastSuccessfulSyncElapsedRealtime = 0L
        syncStatusState.value = SyncStatus()
    }

    /**
     * deleteDatabase is followed by explicit deletes of the file and its -wal, -shm and -journal
     * siblings. Each delete's failure is swallowed, so a leftover file does not stop recovery.
     */
    private fun deleteLocalDatabaseFiles() {
        appContext.deleteDatabase("elnelor_registry.db")

        val databaseFile = appContext.getDatabasePath("elnelor_registry.db")
        listOf(
            databaseFile,
            File(databaseFile.path + "-wal"),
            File(databaseFile.path + "-shm"),
            File(databaseFile.path + "-journal"),
        ).forEach { file ->
            runCatching {
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    suspend fun ensureImportedIfEmpty(backendRepository: BackendRepository) {
        syncMutex.withLock {
            // Emptiness is checked while holding the lock, so two concurrent callers can't both
            // see an empty store and import twice.
            if (isCoreDataEmpty()) {
                withLocalDatabaseRecoveryLocked {
                    importFromRemoteLocked(backendRepository)
                }
            }
        }
    }

    suspend fun refreshFromRemote(backendRepository: BackendRepository) {
        syncMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // A timestamp of 0 means no sync has succeeded yet, so the first call always imports.
            // elapsedRealtime is monotonic, so clock changes don't affect the cooldown. Example:
            // last success at 10,000 ms and now at 11,500 ms gives a 1,500 ms gap, which is under
            // 2,000, so this call returns without importing.
            if (lastSuccessfulSyncElapsedRealtime > 0 && now - lastSuccessfulSyncElapsedRealtime < REMOTE_REFRESH_COOLDOWN_MS) {
                return
            }
            withLocalDatabaseRecoveryLocked {
                importFromRemoteLocked(backendRepository)
            }
        }
    }

    suspend fun refreshOpenOrdersFromRemote(
        backendRepository: BackendRepository,
        force: Boolean = false,
    ) {
        syncMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // force skips the cooldown but still waits for the mutex.
            if (!force && lastSuccessfulSyncElapsedRealtime > 0 && now - lastSuccessfulSyncElapsedRealtime < REMOTE_REFRESH_COOLDOWN_MS) {
                return
            }
            withLocalDatabaseRecoveryLocked {
                importOpenOrdersFromRemoteLocked(backendRepository)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LocalDatabaseRepository"
        private const val LOCAL_PREFS_NAME = "elnelor_local_prefs"
        private const val PREF_LAST_VOLATILE_CACHE_CLEAR_AT = "last_volatile_cache_clear_at"
        private const val PREF_FORCED_CLOSED_ORDER_IDS = "forced_closed_order_ids"
        private const val PREF_HIDDEN_REVIEW_FILES = "hidden_review_files"
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        private const val VOLATILE_CACHE_CLEAR_INTERVAL_MS = 15 * 60 * 1000L
        private const val REMOTE_REFRESH_COOLDOWN_MS = 2_000L
        private const val SERVER_RECORD_STATE = "SERVER"
        private const val LOCAL_RECORD_STATE = "LOCAL"
        private const val MANUAL_SOURCE_TYPE = "MANUAL_APP"
        private const val IMPORTED_SOURCE_TYPE = "IMPORT_EXCEL"
        private const val ACTIVE_ORDER_SOURCE_SHEET = "SUBMITTED_ORDER"
        private const val ENTITY_TYPE_ORDER = "ORDER"
        private const val ACTION_TYPE_CREATE_ORDER = "CREATE_ORDER"
        private const val ACTION_TYPE_UPSERT_SUBMITTED_ORDER = "UPSERT_SUBMITTED_ORDER"
        private const val PENDING_SYNC_STATUS_PENDING = "PENDING"
        private const val PENDING_SYNC_STATUS_SENDING = "SENDING"
        private const val PENDING_SYNC_STATUS_FAILED = "FAILED"
        private const val PENDING_SYNC_STATUS_CONFIRMED = "CONFIRMED"
        private const val ADMIN_STEP_CLOSE_KEY = "zamknij"
        private const val ADMIN_STEP_CONTACT_TENANT_KEY = "skontaktowac sie z lokatorem"
        private const val ADMIN_STEP_FURTHER_WORK_KEY = "dalsze prace"
        private const val ADMIN_STEP_OBSERVATION_KEY = "obserwacja"
        private const val ADMIN_STEP_OTHER_KEY = "inna decyzja"
        private const val ADMIN_STEP_SEND_OFFER_KEY = "wyslij oferte"
        private const val ADMIN_STEP_WAIT_APPROVAL_KEY = "czekamy na akceptacje"

        // Elapsed-realtime timestamp of the last successful remote sync, shared by all instances.
        private var lastSuccessfulSyncElapsedRealtime = 0L

        /**
         * A kotlinx Mutex is not reentrant. Methods ending in Locked expect the caller to hold it
         * already; taking the lock again inside them would suspend forever. It lives in the
         * companion, so it serializes syncs across every instance in the process.
         */
        private val syncMutex = Mutex()
        private val syncStatusState = MutableStateFlow(SyncStatus())

        private val orderProjection = arrayOf(
            "order_id",
            "external_order_id",
            "record_state",
            "building_id",
            "address_snapshot",
            "street",
            "building_number",
            "local_number",
            "manager_id",
            "manager_name",
            "reported_by_user_id",
            "reported_by_name",
            "ownership_scope",
            "title",
            "description",
            "findings",
            "place_details",
            "contact_phone",
            "building_type",
            "priority",
            "current_status_code",
            "raw_status",
            "source_sheet",
            "visibility_scope",
            "planned_start_at",
            "running_time_text",
            "rides_text",
            "working_material_text",
            "notes_text",
            "reminder_text",
            "settlement_type",
            "created_at",
            "closed_at",
            "reopened_at",
            "reopen_count",
            "workflow_status_code",
            "worker_approved",
            "worker_approved_by",
            "worker_approved_at",
            "manager_approved",
            "manager_approved_by",
            "manager_approved_at",
            "admin_approved",
            "admin_approved_by",
            "admin_approved_at",
            "invoice_approved",
            "invoice_approved_by",
            "invoice_approved_at",
            "workflow_history_json",
            "planned_material_text",
            "actual_material_text",
            "actual_work_text",
            "final_time_text",
            "net_price_text",
            "planned_net_price_text",
        )

        private val openOrderListProjection = arrayOf(
            "order_id",
            "external_order_id",
            "record_state",
            "building_id",
            "address_snapshot",
            "street",
            "building_number",
            "local_number",
            "manager_id",
            "manager_name",
            "reported_by_user_id",
            "reported_by_name",
            "ownership_scope",
            "title",
            "description",
            "building_type",
            "priority",
            "current_status_code",
            "raw_status",
            "source_sheet",
            "visibility_scope",
            "planned_start_at",
            "contact_phone",
            "created_at",
            "reopened_at",
            "reopen_count",
            "workflow_status_code",
            "worker_approved",
            "worker_approved_by",
            "worker_approved_at",
            "manager_approved",
            "manager_approved_by",
            "manager_approved_at",
            "admin_approved",
            "admin_approved_by",
            "admin_approved_at",
            "invoice_approved",
            "invoice_approved_by",
            "invoice_approved_at",
            "workflow_history_json",
        )

        private val completedOrderListProjection = arrayOf(
            "order_id",
            "external_order_id",
            "record_state",
            "building_id",
            "address_snapshot",
            "street",
            "building_number",
            "local_number",
            "manager_id",
            "manager_name",
            "reported_by_user_id",
            "reported_by_name",
            "ownership_scope",
            "title",
            "description",
            "building_type",
            "current_status_code",
            "raw_status",
            "source_sheet",
            "visibility_scope",
            "created_at",
            "closed_at",
            "reopened_at",
            "reopen_count",
            "workflow_status_code",
            "worker_approved",
            "worker_approved_by",
            "worker_approved_at",
            "manager_approved",
            "manager_approved_by",
            "manager_approved_at",
            "admin_approved",
            "admin_approved_by",
            "admin_approved_at",
            "invoice_approved",
            "invoice_approved_by",
            "invoice_approved_at",
            "workflow_history_json",
        )
    }
}
