/*
 * Keeps the app's local SQLite copy of buildings, orders, review items, contacts and activity
 * logs, and moves data between that copy and a backend repository. Remote refreshes and manual
 * order creation run under one mutex shared by all instances. They first try to send queued
 * pending sync actions, then fetch server lists, and inside one transaction they clear the
 * imported part of the cache and write the new snapshot, keeping locally created orders and
 * technician assignments. Local edits such as review decisions, admin next steps, technician work,
 * notes and contacts write straight to the database, some of them queueing a JSON action that
 * processPendingSyncActionsLocked later marks CONFIRMED or FAILED. The database helper, last sync
 * time, mutex and status flow live in the companion object, and a readonly or moved-database
 * SQLite error makes the code delete and rebuild the database and retry once.
 */
package pl.elnelor.mobile.data.local

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlin.io.use
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.BuildingContactItem
import pl.elnelor.mobile.data.BuildingItem
import pl.elnelor.mobile.data.BuildingRegistryData
import pl.elnelor.mobile.data.CompletedOrderItem
import pl.elnelor.mobile.data.CreateOrderSyncPayload
import pl.elnelor.mobile.data.EntityRef
import pl.elnelor.mobile.data.OpenOrderItem
import pl.elnelor.mobile.data.Order
import pl.elnelor.mobile.data.OrderDisplayIds
import pl.elnelor.mobile.data.OrderExecutionData
import pl.elnelor.mobile.data.OrderIdentifiers
import pl.elnelor.mobile.data.OrderLifecycleData
import pl.elnelor.mobile.data.OrderMaterialData
import pl.elnelor.mobile.data.OrderRequestData
import pl.elnelor.mobile.data.OrderResponsibility
import pl.elnelor.mobile.data.OrderStatus
import pl.elnelor.mobile.data.OrderTimeData
import pl.elnelor.mobile.data.OrderType
import pl.elnelor.mobile.data.OrderValuationData
import pl.elnelor.mobile.data.OwnershipType
import pl.elnelor.mobile.data.ReviewAction
import pl.elnelor.mobile.data.ReviewItem
import pl.elnelor.mobile.data.StableIds
import pl.elnelor.mobile.data.SubmittedOrderSyncPayload
import pl.elnelor.mobile.data.TechnicianNotePayload



/**
 * Constructing an instance runs ensureLocalDatabaseReady from the init block, so it opens the
 * database, adds any missing columns and may even delete and rebuild the files. This is blocking
 * disk work on the calling thread. Only the application context is kept, never the context passed
 * in, so holding a repository does not keep an activity alive.
 */
class LocalDatabaseRepository(context: Context) {
    /**
     * sharedHelper is matched against this object by identity. Every instance created from any
     * context of the same application gets the same application context object, so all instances
     * reach one shared helper.
     */
    private val appContext = context.applicationContext
    /**
     * Held once per application (sharedHelper), so recreateLocalDatabase's replacement reaches every
     * instance. Read helper at each use rather than keeping an earlier instance.
     */
    private var helper: SystemRegistryDatabaseHelper
        get() = synchronized(Companion) {
            // A stored pair whose context is a different object is ignored, and a new helper is
            // created and stored through the setter in its place. While the pair matches, every
            // read returns the same helper object, including a replacement stored by
            // recreateLocalDatabase. Both paths run under the companion's monitor, so two threads
            // cannot each create a helper at the same moment.
            sharedHelper?.takeIf { it.first === appContext }?.second ?: SystemRegistryDatabaseHelper(appContext).also { helper = it }
        }
        set(value) = synchronized(Companion) { sharedHelper = appContext to value }
    /**
     * These private preferences hold the time of the last volatile cache clear, the forced-closed
     * order ids and the hidden review file names. recreateLocalDatabase clears all of them
     * together with the database files, while clearSessionScopedData leaves them in place.
     */
    private val localPrefs = appContext.getSharedPreferences(LOCAL_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Maps "lower-case address|lower-case manager id" to building_id (see buildBuildingMapKey).
     * upsertBuildings and rebuildBuildingIdMapFromDb fill it, and upsertOpenOrders and
     * upsertCompletedOrders read it to set each order's building_id. It belongs to one instance
     * and is cleared before each import, so its contents only need to be valid for the import that
     * is running.
     */
    private val buildingIdMap = mutableMapOf<String, String>()

    /**
     * Read-only view of the companion's status flow, so every instance and every screen observes
     * the same isSyncing flag, last success time and last error.
     */
    val syncStatus: StateFlow<SyncStatus>
        get() = syncStatusState.asStateFlow()

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this block runs before
     * orderProjectionWithAssignment and orderQueryWithLatestAssignment below are assigned. Nothing
     * reached from ensureLocalDatabaseReady may read those two properties, or it would see null.
     */
    init {
        ensureLocalDatabaseReady()
    }

    /**
     * These columns feed getOpenOrderById's raw query: every order column with the "o" alias, plus
     * three aliased columns from the latest-assignment join. The alias names are exactly those
     * toOpenOrderItem reads through getStringByName. Renaming one on either side does not raise an
     * error; the technician fields just come back empty.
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
     * This FROM clause joins each order to its most recent assignment. The innermost query finds
     * MAX(assigned_at) per order and joins back to order_assignments on that value; technician and
     * user rows then supply the name and login. All joins are LEFT, so an order without
     * assignments still appears, with NULL technician columns. Two assignments that share the
     * newest assigned_at give two rows for one order. assigned_at is compared as text, so the
     * maximum is the latest time only while all values use the same ISO-8601 format.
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
     * Runs the schema setup once. If that fails with a recoverable SQLite error, the database is
     * wiped and the setup runs a second time. Any other error, and any failure of the second
     * attempt, propagates to the constructor's caller, so creating the repository can throw.
     */
    private fun ensureLocalDatabaseReady() {
        runCatching {
            initializeDatabaseSchema()
        }.onFailure { throwable ->
            if (!shouldRecreateLocalDatabase(throwable)) {
                throw throwable
            }

            Log.w(LOG_TAG, "Recreating local cache after SQLite readonly/dbmoved error", throwable)
            // Recreating also clears the preferences, the building map, the last sync time and the
            // status flow, so the app continues as if the local data had never existed. Orders
            // that were never confirmed by the server are lost together with their queued actions.
            recreateLocalDatabase()
            initializeDatabaseSchema()
        }
    }

    private fun initializeDatabaseSchema() {
        // The writable database is opened first. The two column checks then add workflow and
        // review columns that older files lack, and they do nothing when the columns already
        // exist. The helper's pending sync schema call comes last. All of this runs on every
        // construction and after every rebuild.
        val db = helper.writableDatabase
        ensureReviewItemsCacheColumns(db)
        ensureOrdersWorkflowColumns(db)
        helper.createPendingSyncSchema(db)
    }

    /**
     * Walks the exception and each of its causes. Any SQLiteException in the chain whose message
     * contains one of the four markers, in any letter case, counts as recoverable. For example, an
     * IllegalStateException wrapping an SQLiteException that says "attempt to write a readonly
     * database" matches through its cause, while an SQLiteException about a missing column does
     * not and is rethrown by the callers.
     */
    private fun shouldRecreateLocalDatabase(throwable: Throwable): Boolean {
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
     * Order matters. The old helper is closed first so the files can be deleted, and a failure to
     * close is ignored. Then a fresh helper goes into the shared slot, so every instance's helper
     * getter returns it. The preferences, building map, last sync time and status are reset
     * because they describe the deleted data. The new database is not opened here; callers run
     * initializeDatabaseSchema right after.
     */
    private fun recreateLocalDatabase() {
        runCatching { helper.close() }
        deleteLocalDatabaseFiles()
        helper = SystemRegistryDatabaseHelper(appContext)
        localPrefs.edit().clear().apply()
        buildingIdMap.clear()
        lastSuccessfulSyncElapsedRealtime = 0L
        syncStatusState.value = SyncStatus()
    }

    private fun deleteLocalDatabaseFiles() {
        // deleteDatabase asks the platform to remove the database and its related journal files.
        // The loop below then removes whichever of the four paths still exists and ignores each
        // failure, so one file that cannot be deleted does not stop the others.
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

    /**
     * Imports only when buildings and orders are both empty. The check runs inside the mutex, so
     * two concurrent callers cannot both import: the second one sees the rows the first one wrote
     * and does nothing. Unlike refreshFromRemote, no cooldown applies.
     */
    suspend fun ensureImportedIfEmpty(backendRepository: BackendRepository) {
        syncMutex.withLock {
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
            // The cooldown is measured with elapsedRealtime, which does not jump when the user
            // changes the wall clock. Example: a sync that finished at 50_000 ms and a call at
            // 51_200 ms give a gap of 1_200, below 2_000, so nothing happens. A stored 0 means no
            // sync has succeeded since process start or since the last reset, and the import
            // always runs.
            if (lastSuccessfulSyncElapsedRealtime > 0 && now - lastSuccessfulSyncElapsedRealtime < REMOTE_REFRESH_COOLDOWN_MS) {
                return
            }
            // The recovery wrapper covers the whole import. After a rebuild, the backend calls
            // inside the import are made a second time against the new, empty database.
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
            // force only skips the cooldown. The mutex still makes the call wait until any sync
            // already running has finished.
            if (!force && lastSuccessfulSyncElapsedRealtime > 0 && now - lastSuccessfulSyncElapsedRealtime < REMOTE_REFRESH_COOLDOWN_MS) {
                return
            }
            // Only imported open orders are replaced. Completed orders, review items and cached
            // buildings stay as they are, except that buildings missing for the new orders are
            // added.
            withLocalDatabaseRecoveryLocked {
                importOpenOrdersFromRemoteLocked(backendRepository)
            }
        }
    }

    /**
     * Everything in this object is process-wide. The shared helper, last sync time, mutex and
     * status flow tie all repository instances together, so a sync started through one instance
     * blocks and updates the others.
     */
    companion object {
        private const val LOG_TAG = "LocalDatabaseRepository"
        private const val LOCAL_PREFS_NAME = "elnelor_local_prefs"
        private const val PREF_LAST_VOLATILE_CACHE_CLEAR_AT = "last_volatile_cache_clear_at"
        private const val PREF_FORCED_CLOSED_ORDER_IDS = "forced_closed_order_ids"
        private const val PREF_HIDDEN_REVIEW_FILES = "hidden_review_files"
        /**
         * 15 * 60 * 1000 = 900_000 ms, fifteen minutes. maybeClearVolatileOrderCache uses the same
         * interval written out inline.
         */
        private const val VOLATILE_CACHE_CLEAR_INTERVAL_MS = 15 * 60 * 1000L
        /**
         * Two seconds between successful syncs. refreshCompletedOrdersFromRemote and
         * refreshReviewItemsFromRemote use the literal 2_000 with the same meaning.
         */
        private const val REMOTE_REFRESH_COOLDOWN_MS = 2_000L
        private const val SERVER_RECORD_STATE = "SERVER"
        private const val LOCAL_RECORD_STATE = "LOCAL"
        private const val MANUAL_SOURCE_TYPE = "MANUAL_APP"
        private const val IMPORTED_SOURCE_TYPE = "IMPORT_EXCEL"
        private const val ACTIVE_ORDER_SOURCE_SHEET = "SUBMITTED_ORDER"
        private const val ENTITY_TYPE_ORDER = "ORDER"
        private const val ACTION_TYPE_CREATE_ORDER = "CREATE_ORDER"
        private const val ACTION_TYPE_UPSERT_SUBMITTED_ORDER = "UPSERT_SUBMITTED_ORDER"
        /**
         * A pending_sync_actions row moves from PENDING when queued, to SENDING while an attempt
         * is in flight, then to CONFIRMED or FAILED. loadPendingSyncActions loads every state
         * except CONFIRMED, so FAILED and stuck SENDING rows are retried. The methods below write
         * these words as literals.
         */
        private const val PENDING_SYNC_STATUS_PENDING = "PENDING"
        private const val PENDING_SYNC_STATUS_SENDING = "SENDING"
        private const val PENDING_SYNC_STATUS_FAILED = "FAILED"
        private const val PENDING_SYNC_STATUS_CONFIRMED = "CONFIRMED"
        /**
         * Admin step keys are in the form normalizeAdminStepKey produces: lower case, Polish
         * letters reduced to ASCII, single spaces. saveAdminNextStep compares its normalized input
         * with some of these constants and with equal string literals.
         */
        private const val ADMIN_STEP_CLOSE_KEY = "zamknij"
        private const val ADMIN_STEP_CONTACT_TENANT_KEY = "skontaktowac sie z lokatorem"
        private const val ADMIN_STEP_FURTHER_WORK_KEY = "dalsze prace"
        private const val ADMIN_STEP_OBSERVATION_KEY = "obserwacja"
        private const val ADMIN_STEP_OTHER_KEY = "inna decyzja"
        private const val ADMIN_STEP_SEND_OFFER_KEY = "wyslij oferte"
        private const val ADMIN_STEP_WAIT_APPROVAL_KEY = "czekamy na akceptacje"
        private const val ORDER_TYPE_FOLLOW_UP = "WYNIKOWE"
        private const val ORDER_CATEGORY_APPROVAL = "OCZEKIWANIE_AKCEPTACJI"
        /**
         * Default maximum title length for shortenOrderTitle. normalizeManualOrderTitle also uses
         * it to decide that a cleaned title is too long and should give way to a category label.
         */
        private const val ORDER_TITLE_MAX_LENGTH = 64
        /**
         * These keys hold the same strings as PREF_HIDDEN_REVIEW_FILES and
         * PREF_FORCED_CLOSED_ORDER_IDS, so either constant reaches the same preference entry.
         */
        private const val KEY_HIDDEN_REVIEW_FILES = "hidden_review_files"
        private const val KEY_FORCED_CLOSED_ORDERS = "forced_closed_order_ids"

        // The application's database helper, shared by all instances (see helper).
        private var sharedHelper: Pair<Context, SystemRegistryDatabaseHelper>? = null

        // Elapsed-realtime timestamp of the last successful remote sync, shared by all instances.
        private var lastSuccessfulSyncElapsedRealtime = 0L

        /**
         * kotlinx Mutex is not reentrant. Code already holding it must call the private *Locked
         * helpers and must never call one of the public suspend methods that lock it again, or it
         * waits forever.
         */
        private val syncMutex = Mutex()
        /**
         * Shared by all instances, so any screen using any repository sees the same sync state.
         */
        private val syncStatusState = MutableStateFlow(SyncStatus())

        /**
         * Columns for getCompletedOrderById. A column missing from a projection reads as an empty
         * string or 0 through the by-name cursor helpers, so the assignment fields of the item
         * come back blank rather than failing.
         */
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

        /**
         * Columns for the open-order list. It has no assignment columns, so toOpenOrderItem leaves
         * technicianId and technician null for every list item. settlement_type is missing too, so
         * normalizeSettlementType("") turns it into WSPOLNOTA for each item, and notes, reminder,
         * findings and material fields read as empty.
         */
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

        /**
         * Columns for the completed-order list. settlement_type is absent here as well and reads
         * as WSPOLNOTA, and price, material and time fields read as empty. getCompletedOrderById
         * reads those values through the wider orderProjection.
         */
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

    suspend fun refreshCompletedOrdersFromRemote(
        backendRepository: BackendRepository,
        force: Boolean
    ) {
        syncMutex.withLock {
            // elapsedRealtime again, so changes to the device clock do not affect the wait.
            val now = SystemClock.elapsedRealtime()
            // Skip unless forced when the last successful sync finished less than two seconds ago.
            if (!force && lastSuccessfulSyncElapsedRealtime > 0L && now - lastSuccessfulSyncElapsedRealtime < 2_000) {
                return
            }
            // Replaces only imported completed orders, meaning IMPORT_EXCEL rows in ZAMKNIETE or
            // DO_SPRAWDZENIA, together with their child rows. Open orders and review items are
            // left alone.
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
            // This path runs the completed-order import first (see
            // importReviewItemsFromRemoteLocked), so one call makes two backend list requests and
            // sends pending actions twice.
            withLocalDatabaseRecoveryLocked {
                importReviewItemsFromRemoteLocked(backendRepository)
            }
        }
    }

    /**
     * Always imports, with neither the emptiness check nor the cooldown, but it still waits for
     * the mutex.
     */
    suspend fun forceRefreshAll(backendRepository: BackendRepository) {
        syncMutex.withLock {
            withLocalDatabaseRecoveryLocked {
                importFromRemoteLocked(backendRepository)
            }
        }
    }

    // Runs the block; on a recoverable SQLite failure rebuilds the database and runs it once more.
    private fun <T> withLocalDatabaseRecoveryLocked(block: () -> T): T {
        // The block may run twice. Between the runs the rebuild deletes all local data, so the
        // second run starts from an empty, freshly initialized database. A failure of the second
        // run propagates whatever its cause.
        return try {
            block()
        } catch (throwable: Throwable) {
            // Errors that are not recoverable SQLite errors, such as network failures inside an
            // import, are rethrown unchanged and cause no rebuild.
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
            // The building list is fetched before the recovery wrapper, so a rebuild-and-retry
            // writes the list already in memory and does not call the backend again.
            val buildings = backendRepository.getBuildings()
            withLocalDatabaseRecoveryLocked {
                val db = helper.writableDatabase
                db.beginTransaction()
                try {
                    // upsertBuildings also writes one manager row per building and refreshes
                    // buildingIdMap. Building rows are replaced by id and never deleted here, so
                    // buildings missing from the new list stay in the cache.
                    upsertBuildings(db, buildings)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }
    
    /**
     * Session cleanup. It keeps locally created or still open non-imported orders and everything
     * they reference, and deletes the rest, the whole review cache and the activity log. It does
     * not take syncMutex. The preferences for hidden review files and forced-closed orders
     * survive.
     */
    fun clearSessionScopedData() {
        withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // The scope must be computed before the first delete, because it reads the orders,
                // assignments and time logs that the deletes below remove.
                val retainedLocalScope = collectRetainedLocalScope(db)
                db.delete("review_items_cache", null, null)
                // Child tables are emptied before orders, and contacts before buildings, the same
                // order clearSnapshotTables uses.
                deleteRowsOutsideOrderScope(db, "order_quotes", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "attachments", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_notes", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_materials", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_time_logs", retainedLocalScope.orderIds)
                deleteRowsOutsideOrderScope(db, "order_assignments", retainedLocalScope.orderIds)
                deleteOrdersOutsideRetainedScope(db, retainedLocalScope.orderIds)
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
        // These resets happen after the transaction has committed. The shared last sync time drops
        // to 0, so the next refresh ignores the cooldown.
        buildingIdMap.clear()
        lastSuccessfulSyncElapsedRealtime = 0L
        syncStatusState.value = SyncStatus()
    }

    fun wipeAllLocalData() {
        // Same steps as the recovery rebuild: files deleted, preferences, building map and sync
        // status cleared, then a fresh schema.
        recreateLocalDatabase()
        initializeDatabaseSchema()
    }

    fun deleteOrderBySystemId(orderSystemId: String): Boolean {
        // Only the trimmed internal order_id matches, not external_order_id.
        val normalized = orderSystemId.trim()
        if (normalized.isBlank()) return false
        return withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // Review cache rows for the order are removed in the same transaction. Notes,
                // assignments, time logs and other child rows are not touched here. The result is
                // true only when an orders row was removed.
                db.delete("review_items_cache", "order_id = ?", arrayOf(normalized))
                val deletedRows = db.delete("orders", "order_id = ?", arrayOf(normalized))
                db.setTransactionSuccessful()
                deletedRows > 0
            } finally {
                db.endTransaction()
            }
        }
    }

    fun deleteReviewItemByFileName(fileName: String): Boolean {
        val normalized = fileName.trim()
        if (normalized.isBlank()) return false
        // The name is recorded as hidden before the delete, even when no cached row exists.
        // upsertReviewItems skips it on every later import, so the item does not come back; only
        // recreateLocalDatabase clears that list. The return value only tells whether a cached row
        // was removed.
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
        // A blank login or action records nothing and reports nothing.
        if (normalizedLogin.isBlank() || normalizedAction.isBlank()) return
        val createdAt = Instant.now().toString()
        // The id includes the creation timestamp, so the same action repeated later becomes a new
        // row. CONFLICT_REPLACE only merges calls that produce the very same timestamp string and
        // other parts.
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

    fun getUserActivityHistory(userLogin: String?, limit: Int): List<UserActivityLogItem> {
        val normalizedLogin = userLogin?.trim().orEmpty()
        // limit is clamped to 1..1000 before it becomes the SQL LIMIT text: 0 becomes "1" and 5000
        // becomes "1000".
        val safeLimit = limit.coerceIn(1, 1000).toString()
        val db = helper.readableDatabase
        // A blank login returns the history of all users.
        val selection = if (normalizedLogin.isBlank()) null else "user_login = ?"
        val selectionArgs = if (normalizedLogin.isBlank()) null else arrayOf(normalizedLogin)
        val items = mutableListOf<UserActivityLogItem>()
        // Newest first by created_at, which is compared as ISO-8601 text.
        db.query(
            "user_activity_log",
            arrayOf(
                "activity_id", "user_login", "user_name", "user_role", "screen_name",
                "action_name", "target_ref", "details", "result_text", "created_at",
            ),
            selection,
            selectionArgs,
            null,
            null,
            "created_at DESC",
            safeLimit,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                items += UserActivityLogItem(
                    activityId = cursor.getString(0).orEmpty(),
                    userLogin = cursor.getString(1).orEmpty(),
                    userName = cursor.getString(2).orEmpty(),
                    userRole = cursor.getString(3).orEmpty(),
                    screenName = cursor.getString(4).orEmpty(),
                    actionName = cursor.getString(5).orEmpty(),
                    targetRef = cursor.getString(6).orEmpty(),
                    details = cursor.getString(7).orEmpty(),
                    resultText = cursor.getString(8).orEmpty(),
                    createdAt = cursor.getString(9).orEmpty(),
                )
            }
        }
        return items
    }

    /**
     * Suspending entry point. It holds syncMutex while saving and during the optional immediate
     * send, then delegates to the private overload. That overload lists description before scope,
     * so the call below passes its arguments in that order. With backendRepository null the order
     * is only queued for a later flush or import.
     */
    suspend fun createManualAdminOrder(
        address: String,
        scope: String,
        description: String,
        note: String,
        reportedBy: String,
        contactPhone: String,
        buildingContactsJson: String = "",
        priority: String,
        assignedTechnicianName: String,
        reporterMode: String,
        plannedPrice: String,
        plannedDate: String,
        createdByName: String,
        createdByRole: String,
        managerName: String = "",
        backendRepository: BackendRepository? = null,
        orderType: pl.elnelor.mobile.data.OrderType = pl.elnelor.mobile.data.OrderType.STANDARD,
        parentOrderId: String? = null,
        forceInvoice: Boolean = false,
        forwardToManager: Boolean = false,
        forwardToManagerNote: String = "",
        tsMode: Boolean = false,
    ): ManualOrderSaveResult = syncMutex.withLock {
        // The recovery wrapper covers the whole save. After a rebuild the order is created again
        // from the same input with a new timestamp and therefore a new id.
        withLocalDatabaseRecoveryLocked {
            createManualAdminOrder(address, description, scope, note, reportedBy, contactPhone, buildingContactsJson, priority, assignedTechnicianName, reporterMode, plannedPrice, plannedDate, createdByName, createdByRole, managerName, forwardToManager, tsMode, backendRepository, forwardToManagerNote, orderType, parentOrderId, forceInvoice)
        }
    }

    // Saves a manually entered order locally, queues its CREATE_ORDER sync action and,
    // when a backend is given, tries to send it right away.
    private fun createManualAdminOrder(
        address: String,
        description: String,
        scope: String,
        note: String,
        reportedBy: String,
        contactPhone: String,
        buildingContactsJson: String,
        priority: String,
        assignedTechnicianName: String,
        reporterMode: String,
        plannedPrice: String,
        plannedDate: String,
        createdByName: String,
        createdByRole: String,
        managerName: String,
        forwardToManager: Boolean,
        tsMode: Boolean,
        backendRepository: BackendRepository?,
        forwardToManagerNote: String,
        orderType: OrderType,
        parentOrderId: String?,
        forceInvoice: Boolean,
    ): ManualOrderSaveResult {
        val normalizedAddress = address.trim()
        val normalizedDescription = description.trim()
        // The title comes from scope, or from the description when scope is blank, and is cleaned
        // and possibly replaced by a category label (see normalizeManualOrderTitle).
        val normalizedOrderTitle = normalizeManualOrderTitle(scope, normalizedDescription)
        val normalizedNote = note.trim()
        val normalizedReportedBy = reportedBy.trim()
        // Phones are split on newlines, commas and semicolons, trimmed, deduplicated and joined
        // with newlines.
        val normalizedContactPhone = normalizeContactPhones(contactPhone)
        val normalizedBuildingContactsJson = buildingContactsJson.trim()
        // Anything other than awaryjny or pilny, in any letter case, becomes normalny.
        val normalizedPriority = normalizeManualPriority(priority)
        val normalizedAssignedTechnician = assignedTechnicianName.trim()
        // reporterMode is stored as a settlement type: "prywatnie" becomes PRYWATNIE and a blank
        // value WSPOLNOTA. The ownership scope below is chosen from this normalized value.
        val normalizedReporterMode = normalizeSettlementType(reporterMode)
        val normalizedPlannedPrice = plannedPrice.trim()
        val normalizedPlannedDate = plannedDate.trim()
        // A blank creator name becomes Administrator, which then also appears in the note text and
        // decides the creator's user id.
        val normalizedCreatedByName = createdByName.trim().ifBlank { "Administrator" }
        val normalizedCreatedByRole = createdByRole.trim()
        val normalizedManagerHint = managerName.trim()
        // Example: "Polna 12/4" splits into street Polna, number 12 and local 4. The address key
        // sent to the server then becomes "polna 12", without the local number.
        val addressParts = parseAddressParts(normalizedAddress)
        val buildingAddressKey = buildBuildingAddressKey(addressParts, normalizedAddress)
        // The triple is (current_status_code, raw_status, statusCode for the sync payload).
        // Forwarding to the manager wins over an assigned technician and starts the order in
        // DO_SPRAWDZENIA, which keeps it out of getOpenOrders. A technician alone gives W_TRAKCIE,
        // and no technician gives NOWE.
        val initialStatuses = when {
            forwardToManager -> Triple(
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                "PRZEKAZANE DO ZARZADCY",
                "FORWARDED_TO_MANAGER",
            )

            normalizedAssignedTechnician.isNotBlank() -> Triple(
                OrderStatus.W_TRAKCIE.databaseValue,
                "DO WYKONANIA",
                "OPEN",
            )

            else -> Triple(
                OrderStatus.NOWE.databaseValue,
                OrderStatus.NOWE.label,
                "OPEN",
            )
        }

        // These checks run after normalization and before any database work, so a blank address,
        // title or reporter throws IllegalArgumentException and nothing is written.
        require(normalizedAddress.isNotBlank()) { "Adres nie może być pusty" }
        require(normalizedOrderTitle.isNotBlank()) { "Zakres nie może być pusty" }
        require(normalizedReportedBy.isNotBlank()) { "Pole 'kto zgłasza' nie może być puste" }

        // One timestamp feeds the id, created_at, updated_at and savedAt, so they always
        // match. Because it is part of the id, the same form sent twice gets two different ids.
        val now = Instant.now().toString()
        val baseOrderId = StableIds.entity(
            "manual-order",
            normalizedAddress,
            normalizedOrderTitle,
            normalizedReportedBy,
            now,
        )
        // tsMode appends "-ts" to the id unless it already ends that way in any letter case.
        // Within this method, this suffix is the only effect of tsMode.
        val orderId = if (tsMode && !baseOrderId.endsWith("-ts", ignoreCase = true)) {
            "$baseOrderId-ts"
        } else {
            baseOrderId
        }
        // ZARZADCA and WSPOLNOTA both map to the common part, PRYWATNIE maps to the private unit,
        // and every other settlement value, such as FIRMA, maps to unspecified.
        val ownershipScope = when (normalizedReporterMode) {
            "ZARZADCA" -> OwnershipType.COMMON_PART.databaseValue
            "PRYWATNIE" -> OwnershipType.PRIVATE_UNIT.databaseValue
            "WSPOLNOTA" -> OwnershipType.COMMON_PART.databaseValue
            else -> OwnershipType.UNSPECIFIED.databaseValue
        }
        // A private order gets no manager id or name below. It is billed to PRIVATE and is visible
        // only inside the company.
        val isPrivateOrder = ownershipScope == OwnershipType.PRIVATE_UNIT.databaseValue
        // The note holds the optional on-site description, who added the order and in which mode,
        // and the "Przydzielono: name" marker. getAssignedOpenOrderIdsForTechnician and
        // getOpenOrderIdsWithAnyAssignment search for that marker with LIKE.
        val noteText = buildString {
            if (normalizedNote.isNotBlank()) {
                append("Opis na miejscu: ")
                append(normalizedNote)
                append("\n")
            }
            append("Zgłoszenie dodane ręcznie przez ")
            append(normalizedCreatedByName)
            if (normalizedCreatedByRole.isNotBlank()) {
                append(" (")
                append(normalizedCreatedByRole)
                append(")")
            }
            append(". Tryb: ")
            append(normalizedReporterMode)
            if (normalizedAssignedTechnician.isNotBlank()) {
                append(". Przydzielono: ")
                append(normalizedAssignedTechnician)
            }
            if (forwardToManager) {
                append("\nPrzekazano do zarzadcy. Bez decyzji zarzadcy prace odplatne nie sa wykonywane.")
                if (forwardToManagerNote.isNotBlank()) {
                    append("\nKomentarz przekazania: ")
                    append(forwardToManagerNote.trim())
                }
            }
        }
        // Set inside the transaction. It stays null only when the transaction throws before the
        // payload is built, and then the method throws as well.
        var pendingCreatePayload: CreateOrderSyncPayload? = null
        val externalOrderId: String

        // Everything from here to the commit is one transaction. Status rows, building, users,
        // technician, order, assignment and the queued sync action are written together or not at
        // all.
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            upsertStatuses(db)
            // Finds the building by street and number, or by the whole address, or creates one. A
            // manager hint only fills in a building that has no manager yet.
            val effectiveBuilding = ensureBuildingForManualOrder(
                db = db,
                address = normalizedAddress,
                addressParts = addressParts,
                timestamp = now,
                managerName = normalizedManagerHint,
            )
            val effectiveManagerId = if (isPrivateOrder) null else effectiveBuilding.managerId
            val effectiveManagerName = if (isPrivateOrder) "" else effectiveBuilding.managerName
            // The display id is built from the same timestamp, the address, the note and the
            // manager name, with the internal id as the fallback key.
            externalOrderId = OrderDisplayIds.build(
                rawTimestamp = now,
                address = normalizedAddress,
                place = normalizedNote,
                managerName = effectiveManagerName,
                fallbackKey = orderId,
            )
            val noteTextWithManagerWarning = buildString {
                append(noteText)
                // The warning goes only into the order notes. The sync payload built below is
                // given no notes text.
                if (!isPrivateOrder && effectiveBuilding.requiresManagerCompletion) {
                    append("\nObowiązkowe uzupełnienie: kto zarządza budynkiem.")
                }
            }
            // User ids are built from name and role, so the same name with a different role is a
            // different user. The creator's role defaults to ADMIN.
            val createdByUserId = ensureOperationalUser(
                db = db,
                fullName = normalizedCreatedByName,
                roleCode = normalizedCreatedByRole.ifBlank { "ADMIN" },
            )
            // The technician's user and technician rows are created on the fly from the typed
            // name. The technician id depends on the name alone, so later lookups by the same name
            // find it.
            val assignedTechnicianId = if (normalizedAssignedTechnician.isNotBlank()) {
                val assignedTechnicianUserId = ensureOperationalUser(
                    db = db,
                    fullName = normalizedAssignedTechnician,
                    roleCode = "TECHNICIAN",
                )
                ensureOperationalTechnician(
                    db = db,
                    userId = assignedTechnicianUserId,
                    fullName = normalizedAssignedTechnician,
                )
            } else {
                null
            }

            // CONFLICT_REPLACE with a fresh, timestamp-based id normally just inserts.
            // reported_by_user_id and created_by_user_id stay NULL, so only the stored names
            // identify reporter and creator on this row.
            db.insertWithOnConflict(
                "orders",
                null,
                ContentValues().apply {
                    put("order_id", orderId)
                    put("external_order_id", externalOrderId)
                    put("record_state", "LOCAL")
                    put("building_id", effectiveBuilding.buildingId)
                    put("address_snapshot", normalizedAddress)
                    put("street", addressParts.street)
                    put("building_number", addressParts.buildingNumber)
                    put("local_number", addressParts.localNumber)
                    put("manager_id", effectiveManagerId)
                    put("manager_name", effectiveManagerName)
                    putNull("reported_by_user_id")
                    put("reported_by_name", normalizedReportedBy)
                    putNull("created_by_user_id")
                    put("ownership_scope", ownershipScope)
                    put("title", normalizedOrderTitle)
                    // A blank description falls back to the title, here and in the sync payload
                    // alike.
                    put("description", normalizedDescription.ifBlank { normalizedOrderTitle })
                    put("findings", "")
                    put("place_details", normalizedNote)
                    put("contact_phone", normalizedContactPhone)
                    put("building_type", "")
                    // The category is derived from the title and only differs from INNE when the
                    // title is exactly one of the category words.
                    put("order_category", normalizeManualOrderCategory(normalizedOrderTitle))
                    put("priority", normalizedPriority)
                    put("current_status_code", initialStatuses.first)
                    put("raw_status", initialStatuses.second)
                    put("source_type", "MANUAL_APP")
                    put("order_type", orderType.name)
                    put("parent_order_id", parentOrderId?.trim().orEmpty())
                    // force_invoice is stored as 0 or 1. requiresInvoice later reads it together
                    // with the settlement type.
                    put("force_invoice", if (forceInvoice) 1 else 0)
                    put("source_sheet", "ADMIN_FORM")
                    put("planned_start_at", normalizedPlannedDate)
                    put("planned_end_at", "")
                    put("actual_start_at", "")
                    put("actual_end_at", "")
                    put("running_time_text", "")
                    put("rides_text", "")
                    put("planned_time_text", "")
                    put("final_time_text", "")
                    put("working_material_text", "")
                    put("planned_material_text", "")
                    put("actual_material_text", "")
                    put("actual_work_text", "")
                    put("notes_text", noteTextWithManagerWarning)
                    put("reminder_text", "")
                    put("settlement_type", normalizedReporterMode)
                    put("net_price_text", normalizedPlannedPrice)
                    put("planned_net_price_text", normalizedPlannedPrice)
                    // parseMoney turns "1 200,50" into 1200.5 and unparsable text into 0.0. The
                    // text columns keep the value as typed.
                    put("planned_cost", parseMoney(normalizedPlannedPrice))
                    put("actual_cost", 0.0)
                    put("settlement_status", normalizedReporterMode)
                    put("invoice_status", "")
                    put("requires_review", 0)
                    put("conflict_flag", 0)
                    put("to_verify_flag", 0)
                    put("created_at", now)
                    put("updated_at", now)
                    put("closed_at", "")
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // The assignment shares the order's timestamp and is credited to the creator's user
            // id.
            if (!assignedTechnicianId.isNullOrBlank()) {
                saveOrderAssignment(
                    db,
                    orderId,
                    assignedTechnicianId,
                    createdByUserId,
                    now,
                    now,
                )
            }
            // Billing mode, service channel and billing scope come from the building's emergency
            // fields and the settlement type. For a newly created building those fields are empty,
            // which gives DO_USTALENIA and TO_DECIDE unless the order is private.
            val resolvedBuildingBillingMode = resolveBuildingBillingMode(effectiveBuilding.emergencyBillingMode)
            val resolvedServiceChannel = resolveServiceChannel(
                settlementType = normalizedReporterMode,
                emergencyOperator = effectiveBuilding.emergencyOperator,
                managerName = effectiveBuilding.managerName,
            )
            val resolvedBillingScope = resolveBillingScope(normalizedReporterMode, resolvedBuildingBillingMode)
            pendingCreatePayload = CreateOrderSyncPayload(
                orderId = orderId,
                externalOrderId = externalOrderId,
                address = normalizedAddress,
                street = addressParts.street,
                buildingNumber = addressParts.buildingNumber,
                localNumber = addressParts.localNumber,
                buildingAddressKey = buildingAddressKey,
                scope = normalizedOrderTitle,
                description = normalizedDescription.ifBlank { normalizedOrderTitle },
                placeDescription = normalizedNote,
                reportedBy = normalizedReportedBy,
                contactPhone = normalizedContactPhone,
                buildingContactsJson = normalizedBuildingContactsJson,
                priority = normalizedPriority,
                assignedTechnicianName = normalizedAssignedTechnician,
                reporterMode = normalizedReporterMode,
                plannedPrice = normalizedPlannedPrice,
                plannedDate = normalizedPlannedDate,
                createdByName = normalizedCreatedByName,
                createdByRole = normalizedCreatedByRole,
                orderType = orderType.name,
                parentOrderId = parentOrderId?.trim().orEmpty(),
                forceInvoice = forceInvoice,
                managerName = effectiveManagerName,
                buildingId = effectiveBuilding.buildingId,
                savedAt = now,
                billingPartyType = if (isPrivateOrder) "PRIVATE" else "MANAGER",
                visibilityScope = if (isPrivateOrder) {
                    "company_internal"
                } else {
                    "company_internal,client_manager"
                },
                managerCompanyId = effectiveManagerId.orEmpty(),
                managerCompanyName = effectiveManagerName,
                serviceChannel = resolvedServiceChannel,
                billingScope = resolvedBillingScope,
                buildingBillingMode = resolvedBuildingBillingMode,
                status = if (forwardToManager) "Przekazane do zarzadcy" else "Otwarte",
                statusCode = initialStatuses.third,
                sourceApp = if (forwardToManager) "android:create-forward-manager" else "android:create-order",
                workflowActionKey = if (forwardToManager) "FORWARD_TO_MANAGER" else "",
                workflowComment = if (forwardToManager) {
                    buildString {
                        append("Przekazanie do zarzadcy")
                        append("\nAdres: ")
                        append(normalizedAddress)
                        append("\nZglaszajacy: ")
                        append(normalizedReportedBy)
                        forwardToManagerNote.trim().takeIf { it.isNotBlank() }?.let {
                            append("\nKomentarz: ")
                            append(it)
                        }
                    }
                } else {
                    ""
                },
            )
            // Queued in the same transaction, so an order row never exists without its
            // CREATE_ORDER action. The action id is built from entity type, order id and action
            // type, so one order has at most one CREATE_ORDER row.
            upsertPendingSyncAction(
                db = db,
                entityType = "ORDER",
                entityId = orderId,
                actionType = "CREATE_ORDER",
                payloadJson = serializeCreateOrderSyncPayload(checkNotNull(pendingCreatePayload)),
                createdAt = now,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // The send runs after the commit, and any error is swallowed. The order stays LOCAL, and
        // the action's FAILED or PENDING state is what the result reports. Passing the order id
        // sends only that order's unconfirmed actions.
        if (backendRepository != null) {
            runCatching {
                processPendingSyncActionsLocked(backendRepository, orderId)
            }
        }

        val readableDb = helper.readableDatabase
        // The state is read back from the database rather than from the send itself: a CONFIRMED
        // action yields SERVER, and a FAILED one yields ERROR with its stored message.
        val syncState = resolveManualOrderSyncState(readableDb, orderId)
        return ManualOrderSaveResult(
            orderId = orderId,
            externalOrderId = externalOrderId,
            syncState = syncState.first,
            errorMessage = syncState.second,
        )
    }

    /**
     * Queues or re-queues one action. The id is built from entity type, entity id and action type
     * only, so queueing the same action for the same entity again replaces the older row: the
     * payload is overwritten, the status goes back to PENDING and attempt_count to 0, even when
     * the old row was already CONFIRMED.
     */
    private fun upsertPendingSyncAction(
        db: SQLiteDatabase,
        entityType: String,
        entityId: String,
        actionType: String,
        payloadJson: String,
        createdAt: String,
    ) {
        val actionId = StableIds.entity("pending-sync", entityType, entityId, actionType)
        db.insertWithOnConflict(
            "pending_sync_actions",
            null,
            ContentValues().apply {
                put("action_id", actionId)
                put("entity_type", entityType)
                put("entity_id", entityId)
                put("action_type", actionType)
                put("payload_json", payloadJson)
                put("sync_status", "PENDING")
                put("last_error", "")
                put("attempt_count", 0)
                put("remote_ref", "")
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("acknowledged_at", "")
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    private fun serializeCreateOrderSyncPayload(payload: CreateOrderSyncPayload): String {
        // Writes every field the server always receives, then the optional ones only when they
        // have a value. deserializeCreateOrderSyncPayload reads the same keys. A key renamed on
        // only one side does not fail; it becomes an empty string or default when the queued
        // action is sent.
        val workflowAction = payload.workflowActionKey.trim()
        return JSONObject()
            .put("orderId", payload.orderId)
            .put("externalOrderId", payload.externalOrderId)
            .put("address", payload.address)
            .put("street", payload.street)
            .put("buildingNumber", payload.buildingNumber)
            .put("localNumber", payload.localNumber)
            .put("buildingAddressKey", payload.buildingAddressKey)
            .put("scope", payload.scope)
            .put("description", payload.description)
            .put("placeDescription", payload.placeDescription)
            .put("reportedBy", payload.reportedBy)
            .put("contactPhone", payload.contactPhone)
            .put("buildingContactsJson", payload.buildingContactsJson)
            .put("priority", payload.priority)
            .put("assignedTechnicianName", payload.assignedTechnicianName)
            .put("reporterMode", payload.reporterMode)
            .put("plannedPrice", payload.plannedPrice)
            .put("plannedDate", payload.plannedDate)
            .put("createdByName", payload.createdByName)
            .put("createdByRole", payload.createdByRole)
            .put("orderType", payload.orderType)
            .put("parentOrderId", payload.parentOrderId)
            .put("forceInvoice", payload.forceInvoice)
            .put("managerName", payload.managerName)
            .put("buildingId", payload.buildingId)
            .put("visibilityScope", payload.visibilityScope)
            .put("visibilityGroups", payload.visibilityGroups)
            .put("billingPartyType", payload.billingPartyType)
            .put("servicePartyType", payload.servicePartyType)
            .put("sourcePartyType", payload.sourcePartyType)
            .put("managerCompanyId", payload.managerCompanyId)
            .put("managerCompanyName", payload.managerCompanyName)
            .put("serviceChannel", payload.serviceChannel)
            .put("billingScope", payload.billingScope)
            .put("buildingBillingMode", payload.buildingBillingMode)
            .put("savedAt", payload.savedAt)
            .put("status", payload.status)
            .put("statusCode", payload.statusCode)
            .apply {
                if (payload.workDone.isNotBlank()) {
                    put("workDone", payload.workDone)
                }
                if (payload.completedAt.isNotBlank()) {
                    put("completedAt", payload.completedAt)
                }
                put("sourceApp", payload.sourceApp)
                // The plain CREATE_ORDER action is not written out.
                if (workflowAction.isNotBlank() &&
                    !workflowAction.equals("CREATE_ORDER", ignoreCase = true)
                ) {
                    put("workflowActionKey", workflowAction)
                }
                if (payload.workflowComment.isNotBlank()) {
                    put("workflowComment", payload.workflowComment)
                }
                // workerApproved is written only when non-null, and the reader turns a missing key
                // back into null, so all three states survive the round trip.
                payload.workerApproved?.let { put("workerApproved", it) }
                if (payload.workerApprovedBy.isNotBlank()) {
                    put("workerApprovedBy", payload.workerApprovedBy)
                }
                if (payload.workerApprovedAt.isNotBlank()) {
                    put("workerApprovedAt", payload.workerApprovedAt)
                }
            }
            .toString()
    }

    private fun deserializeCreateOrderSyncPayload(payloadJson: String): CreateOrderSyncPayload {
        // optString returns an empty string for a missing key, so an older payload without newer
        // keys still parses. status, statusCode and sourceApp get explicit defaults instead.
        // Malformed JSON throws from the JSONObject constructor, and
        // processPendingSyncActionsLocked records that as a FAILED action.
        val json = JSONObject(payloadJson)
        return CreateOrderSyncPayload(
            orderId = json.optString("orderId"),
            externalOrderId = json.optString("externalOrderId"),
            address = json.optString("address"),
            street = json.optString("street"),
            buildingNumber = json.optString("buildingNumber"),
            localNumber = json.optString("localNumber"),
            buildingAddressKey = json.optString("buildingAddressKey"),
            scope = json.optString("scope"),
            description = json.optString("description"),
            placeDescription = json.optString("placeDescription"),
            reportedBy = json.optString("reportedBy"),
            contactPhone = json.optString("contactPhone"),
            buildingContactsJson = json.optString("buildingContactsJson"),
            priority = json.optString("priority"),
            assignedTechnicianName = json.optString("assignedTechnicianName"),
            reporterMode = json.optString("reporterMode"),
            plannedPrice = json.optString("plannedPrice"),
            plannedDate = json.optString("plannedDate"),
            createdByName = json.optString("createdByName"),
            createdByRole = json.optString("createdByRole"),
            orderType = json.optString("orderType"),
            parentOrderId = json.optString("parentOrderId"),
            forceInvoice = json.optBoolean("forceInvoice", false),
            managerName = json.optString("managerName"),
            buildingId = json.optString("buildingId"),
            visibilityScope = json.optString("visibilityScope"),
            visibilityGroups = json.optString("visibilityGroups"),
            billingPartyType = json.optString("billingPartyType"),
            servicePartyType = json.optString("servicePartyType"),
            sourcePartyType = json.optString("sourcePartyType"),
            managerCompanyId = json.optString("managerCompanyId"),
            managerCompanyName = json.optString("managerCompanyName"),
            serviceChannel = json.optString("serviceChannel"),
            billingScope = json.optString("billingScope"),
            buildingBillingMode = json.optString("buildingBillingMode"),
            savedAt = json.optString("savedAt"),
            status = json.optString("status", "Otwarte"),
            statusCode = json.optString("statusCode", "OPEN"),
            workDone = json.optString("workDone"),
            completedAt = json.optString("completedAt"),
            sourceApp = json.optString("sourceApp", "android:create-order"),
            workflowActionKey = json.optString("workflowActionKey"),
            workflowComment = json.optString("workflowComment"),
            workerApproved = if (json.has("workerApproved")) json.optBoolean("workerApproved") else null,
            workerApprovedBy = json.optString("workerApprovedBy"),
            workerApprovedAt = json.optString("workerApprovedAt"),
        )
    }

    fun queueSubmittedOrderSync(payload: SubmittedOrderSyncPayload) {
        // A blank savedAt falls back to now. The value becomes the row's created_at, which sets
        // its place in the send order.
        val createdAt = payload.savedAt.ifBlank { Instant.now().toString() }
        // Queues without sending; a later flush or import sends the action. A newer payload for
        // the same order replaces an older one, whether that one was unsent or already confirmed
        // (see upsertPendingSyncAction).
        withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                upsertPendingSyncAction(
                    db = db,
                    entityType = "ORDER",
                    entityId = payload.orderId,
                    actionType = "UPSERT_SUBMITTED_ORDER",
                    payloadJson = serializeSubmittedOrderSyncPayload(payload),
                    createdAt = createdAt,
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    suspend fun flushPendingSyncActions(
        backendRepository: BackendRepository?,
        entityId: String? = null,
    ) {
        // A null backend makes the whole call a no-op: the elvis return leaves both the lock block
        // and the function, and withLock releases the mutex. entityId limits the send to one
        // entity's actions; null or blank sends every unconfirmed action.
        syncMutex.withLock {
            processPendingSyncActionsLocked(
                backendRepository = backendRepository ?: return,
                entityId = entityId,
            )
        }
    }

    fun resolveSubmittedOrderSyncState(orderId: String): Pair<ManualOrderSyncState, String?> {
        // Looks only at the newest UPSERT_SUBMITTED_ORDER row by updated_at. Without such a row,
        // an order whose record_state is SERVER still reports SERVER.
        val db = helper.readableDatabase
        return resolvePendingSyncState(
            db = db,
            entityType = "ORDER",
            entityId = orderId,
            actionType = "UPSERT_SUBMITTED_ORDER",
        )
    }

    private fun serializeSubmittedOrderSyncPayload(payload: SubmittedOrderSyncPayload): String =
        JSONObject().apply {
            put("orderId", payload.orderId)
            put("externalOrderId", payload.externalOrderId)
            put("address", payload.address)
            put("scope", payload.scope)
            put("description", payload.description)
            put("placeDescription", payload.placeDescription)
            put("reportedBy", payload.reportedBy)
            put("contactPhone", payload.contactPhone)
            put("priority", payload.priority)
            put("assignedTechnicianName", payload.assignedTechnicianName)
            put("reporterMode", payload.reporterMode)
            put("plannedPrice", payload.plannedPrice)
            put("plannedDate", payload.plannedDate)
            put("createdByName", payload.createdByName)
            put("createdByRole", payload.createdByRole)
            put("orderType", payload.orderType)
            put("parentOrderId", payload.parentOrderId)
            put("forceInvoice", payload.forceInvoice)
            if (payload.visibilityScope.isNotBlank()) put("visibilityScope", payload.visibilityScope)
            if (payload.visibilityGroups.isNotBlank()) put("visibilityGroups", payload.visibilityGroups)
            if (payload.billingPartyType.isNotBlank()) put("billingPartyType", payload.billingPartyType)
            if (payload.servicePartyType.isNotBlank()) put("servicePartyType", payload.servicePartyType)
            if (payload.sourcePartyType.isNotBlank()) put("sourcePartyType", payload.sourcePartyType)
            put("managerName", payload.managerName)
            put("buildingId", payload.buildingId)
            put("status", payload.status)
            put("workDone", payload.workDone)
            put("workingTime", payload.workingTime)
            put("material", payload.material)
            put("cashCollected", payload.cashCollected)
            put("invoiceData", payload.invoiceData)
            put("photosInfo", payload.photosInfo)
            put("notesText", payload.notesText)
            put("completedAt", payload.completedAt)
            put("reviewPath", payload.reviewPath)
            put("updatedByName", payload.updatedByName)
            put("updatedByRole", payload.updatedByRole)
            put("savedAt", payload.savedAt)
            if (payload.sourceApp.isNotBlank()) put("sourceApp", payload.sourceApp)
            if (payload.workflowActionKey.isNotBlank()) put("workflowActionKey", payload.workflowActionKey)
            if (payload.workflowComment.isNotBlank()) put("workflowComment", payload.workflowComment)
            if (payload.statusCode.isNotBlank()) put("statusCode", payload.statusCode)
            payload.workerApproved?.let { put("workerApproved", it) }
            if (payload.workerApprovedBy.isNotBlank()) put("workerApprovedBy", payload.workerApprovedBy)
            if (payload.workerApprovedAt.isNotBlank()) put("workerApprovedAt", payload.workerApprovedAt)
            payload.managerApproved?.let { put("managerApproved", it) }
            if (payload.managerApprovedBy.isNotBlank()) put("managerApprovedBy", payload.managerApprovedBy)
            if (payload.managerApprovedAt.isNotBlank()) put("managerApprovedAt", payload.managerApprovedAt)
            payload.adminApproved?.let { put("adminApproved", it) }
            if (payload.adminApprovedBy.isNotBlank()) put("adminApprovedBy", payload.adminApprovedBy)
            if (payload.adminApprovedAt.isNotBlank()) put("adminApprovedAt", payload.adminApprovedAt)
        }.toString()

    @Throws(JSONException::class)
    private fun deserializeSubmittedOrderSyncPayload(payloadJson: String): SubmittedOrderSyncPayload {
        // Mirror of the serializer. Every missing string key reads as empty, and each approval
        // flag reads as null when its key is absent, so a payload without approvals does not claim
        // "false".
        val payload = JSONObject(payloadJson)
        return SubmittedOrderSyncPayload(
            orderId = payload.optString("orderId"),
            externalOrderId = payload.optString("externalOrderId"),
            address = payload.optString("address"),
            scope = payload.optString("scope"),
            description = payload.optString("description"),
            placeDescription = payload.optString("placeDescription"),
            reportedBy = payload.optString("reportedBy"),
            contactPhone = payload.optString("contactPhone"),
            priority = payload.optString("priority"),
            assignedTechnicianName = payload.optString("assignedTechnicianName"),
            reporterMode = payload.optString("reporterMode"),
            plannedPrice = payload.optString("plannedPrice"),
            plannedDate = payload.optString("plannedDate"),
            createdByName = payload.optString("createdByName"),
            createdByRole = payload.optString("createdByRole"),
            orderType = payload.optString("orderType"),
            parentOrderId = payload.optString("parentOrderId"),
            forceInvoice = payload.optBoolean("forceInvoice", false),
            managerName = payload.optString("managerName"),
            buildingId = payload.optString("buildingId"),
            status = payload.optString("status"),
            workDone = payload.optString("workDone"),
            workingTime = payload.optString("workingTime"),
            material = payload.optString("material"),
            cashCollected = payload.optString("cashCollected"),
            invoiceData = payload.optString("invoiceData"),
            photosInfo = payload.optString("photosInfo"),
            notesText = payload.optString("notesText"),
            completedAt = payload.optString("completedAt"),
            reviewPath = payload.optString("reviewPath"),
            updatedByName = payload.optString("updatedByName"),
            updatedByRole = payload.optString("updatedByRole"),
            savedAt = payload.optString("savedAt"),
            sourceApp = payload.optString("sourceApp"),
            workflowActionKey = payload.optString("workflowActionKey"),
            workflowComment = payload.optString("workflowComment"),
            statusCode = payload.optString("statusCode"),
            workerApproved = if (payload.has("workerApproved")) payload.optBoolean("workerApproved") else null,
            workerApprovedBy = payload.optString("workerApprovedBy"),
            workerApprovedAt = payload.optString("workerApprovedAt"),
            managerApproved = if (payload.has("managerApproved")) payload.optBoolean("managerApproved") else null,
            managerApprovedBy = payload.optString("managerApprovedBy"),
            managerApprovedAt = payload.optString("managerApprovedAt"),
            adminApproved = if (payload.has("adminApproved")) payload.optBoolean("adminApproved") else null,
            adminApprovedBy = payload.optString("adminApprovedBy"),
            adminApprovedAt = payload.optString("adminApprovedAt"),
            visibilityScope = payload.optString("visibilityScope"),
            visibilityGroups = payload.optString("visibilityGroups"),
            billingPartyType = payload.optString("billingPartyType"),
            servicePartyType = payload.optString("servicePartyType"),
            sourcePartyType = payload.optString("sourcePartyType")
        )
    }

    // Sends each queued sync action to the backend and records whether it was confirmed or failed.
    private fun processPendingSyncActionsLocked(
        backendRepository: BackendRepository,
        entityId: String? = null
    ) {
        // The queue is read once, then sent. Each status change below is written on its own,
        // outside any transaction, so every action's result is saved even when a later action
        // fails.
        val db = helper.readableDatabase
        val actions = loadPendingSyncActions(db, entityId)
        if (actions.isEmpty()) return

        // Actions go out one at a time, oldest created_at first. A failure marks only that action
        // FAILED, and the loop goes on with the next action.
        actions.forEach { action ->
            val sendingAt = Instant.now().toString()
            // SENDING and the raised attempt count are saved before the network call. A crash
            // during the send leaves a SENDING row, which the next run loads again. attempt_count
            // reads 1 after the first try, 2 after the first retry, and so on.
            helper.writableDatabase.apply { markPendingSyncActionSending(this, action, sendingAt) }

            runCatching {
                when (action.actionType) {
                    "CREATE_ORDER" -> {
                        // The backend call happens here. An exception from it, or from parsing the
                        // payload, lands in onFailure below.
                        val response = backendRepository.submitCreateOrder(deserializeCreateOrderSyncPayload(action.payloadJson))
                        // A blank acceptance time from the server falls back to now. The same
                        // value stamps both the action and the order.
                        val acknowledgedAt = response.acceptedAt.ifBlank { Instant.now().toString() }
                        helper.writableDatabase.apply {
                            markPendingSyncActionConfirmed(this, action.actionId, response.fileName, acknowledgedAt)
                            // Confirmation sets the order's record_state to SERVER, which
                            // resolvePendingSyncState also reports when no action row exists.
                            markOrderServerConfirmed(this, action.entityId, acknowledgedAt)
                        }
                    }

                    "UPSERT_SUBMITTED_ORDER" -> {
                        // Submitted-order updates follow the same path as creation. The response's
                        // file name becomes the action's remote_ref.
                        val response = backendRepository.submitSubmittedOrderSync(deserializeSubmittedOrderSyncPayload(action.payloadJson))
                        val acknowledgedAt = response.acceptedAt.ifBlank { Instant.now().toString() }
                        helper.writableDatabase.apply {
                            markPendingSyncActionConfirmed(this, action.actionId, response.fileName, acknowledgedAt)
                            markOrderServerConfirmed(this, action.entityId, acknowledgedAt)
                        }
                    }

                    else -> {
                        // An unknown action type fails without any send. The row stays
                        // unconfirmed, so every later run loads it and fails it again.
                        helper.writableDatabase.apply {
                            markPendingSyncActionFailed(this, action.actionId, "Nieobslugiwany typ akcji sync")
                        }
                    }
                }
            }.onFailure { throwable ->
                helper.writableDatabase.apply {
                    // A null exception message falls back to a fixed Polish text, which
                    // resolvePendingSyncState then returns as the error.
                    markPendingSyncActionFailed(
                        this,
                        action.actionId,
                        throwable.message ?: "Nie udalo sie wyslac zmiany na serwer"
                    )
                }
            }
        }
    }

    /**
     * One pending_sync_actions row as loaded. Besides the ids, type and payload, the send loop
     * only reads attemptCount, which markPendingSyncActionSending raises by one.
     */
    private data class PendingSyncActionRecord(
        val actionId: String,
        val entityType: String,
        val entityId: String,
        val actionType: String,
        val payloadJson: String,
        val syncStatus: String,
        val lastError: String,
        val attemptCount: Int,
        val remoteRef: String,
        val createdAt: String,
        val updatedAt: String,
        val acknowledgedAt: String
    )

    private fun loadPendingSyncActions(db: SQLiteDatabase, entityId: String?): List<PendingSyncActionRecord> {
        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()
        /**
         * The base filter excludes only CONFIRMED, so PENDING, SENDING and FAILED rows are all
         * sent again. With an entity id, "AND entity_id = ?" is appended. Sorting is by
         * created_at, then updated_at, both ISO-8601 strings written by this class.
         */
        selectionParts.add("sync_status != ?")
        selectionArgs.add("CONFIRMED")
        if (!entityId.isNullOrBlank()) {
            selectionParts.add("entity_id = ?")
            selectionArgs.add(entityId)
        }

        val rows = mutableListOf<PendingSyncActionRecord>()
        db.query(
            "pending_sync_actions",
            arrayOf("action_id", "entity_type", "entity_id", "action_type", "payload_json", "sync_status", "last_error", "attempt_count", "remote_ref", "created_at", "updated_at", "acknowledged_at"),
            selectionParts.joinToString(" AND "),
            selectionArgs.toTypedArray(),
            null,
            null,
            "created_at ASC, updated_at ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(
                    PendingSyncActionRecord(
                        actionId = cursor.getStringByName("action_id").orEmpty(),
                        entityType = cursor.getStringByName("entity_type").orEmpty(),
                        entityId = cursor.getStringByName("entity_id").orEmpty(),
                        actionType = cursor.getStringByName("action_type").orEmpty(),
                        payloadJson = cursor.getStringByName("payload_json").orEmpty(),
                        syncStatus = cursor.getStringByName("sync_status").orEmpty(),
                        lastError = cursor.getStringByName("last_error").orEmpty(),
                        attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")),
                        remoteRef = cursor.getStringByName("remote_ref").orEmpty(),
                        createdAt = cursor.getStringByName("created_at").orEmpty(),
                        updatedAt = cursor.getStringByName("updated_at").orEmpty(),
                        acknowledgedAt = cursor.getStringByName("acknowledged_at").orEmpty()
                    )
                )
            }
        }
        return rows
    }

    /**
     * Clears last_error at the start of each attempt, so a stored error always belongs to the
     * latest attempt.
     */
    private fun markPendingSyncActionSending(db: SQLiteDatabase, action: PendingSyncActionRecord, updatedAt: String) {
        val values = ContentValues().apply {
            put("sync_status", "SENDING")
            put("last_error", "")
            put("attempt_count", action.attemptCount + 1)
            put("updated_at", updatedAt)
        }
        db.update("pending_sync_actions", values, "action_id = ?", arrayOf(action.actionId))
    }

    /**
     * remote_ref may be null when the response carries no file name. acknowledged_at and
     * updated_at receive the same time.
     */
    private fun markPendingSyncActionConfirmed(db: SQLiteDatabase, actionId: String, remoteRef: String?, updatedAt: String) {
        val values = ContentValues().apply {
            put("sync_status", "CONFIRMED")
            put("last_error", "")
            put("remote_ref", remoteRef)
            put("updated_at", updatedAt)
            put("acknowledged_at", updatedAt)
        }
        db.update("pending_sync_actions", values, "action_id = ?", arrayOf(actionId))
    }

    /**
     * Leaves attempt_count and remote_ref as they are. It stamps its own current time, while the
     * other two markers take the time from their caller.
     */
    private fun markPendingSyncActionFailed(db: SQLiteDatabase, actionId: String, lastError: String?) {
        val updatedAt = Instant.now().toString()
        val values = ContentValues().apply {
            put("sync_status", "FAILED")
            put("last_error", lastError)
            put("updated_at", updatedAt)
        }
        db.update("pending_sync_actions", values, "action_id = ?", arrayOf(actionId))
    }

    /**
     * Only record_state and updated_at change; every other order column keeps its local value.
     */
    private fun markOrderServerConfirmed(db: SQLiteDatabase, orderId: String, updatedAt: String) {
        val values = ContentValues().apply {
            put("record_state", "SERVER")
            put("updated_at", updatedAt)
        }
        db.update("orders", values, "order_id = ?", arrayOf(orderId))
    }

    private fun resolveManualOrderSyncState(db: SQLiteDatabase, orderId: String): Pair<ManualOrderSyncState, String?> {
        // Create actions use the same resolution as submitted-order updates, limited to
        // CREATE_ORDER rows.
        return resolvePendingSyncState(db, "ORDER", orderId, "CREATE_ORDER")
    }

    private fun resolvePendingSyncState(
        db: SQLiteDatabase,
        entityType: String,
        entityId: String,
        actionType: String
    ): Pair<ManualOrderSyncState, String?> {
        // The newest row for the entity and action decides: CONFIRMED gives SERVER, FAILED gives
        // ERROR with its message, SENDING gives SENDING, and PENDING or any other value gives
        // LOCAL together with any stored message.
        db.query(
            "pending_sync_actions",
            arrayOf("sync_status", "last_error"),
            "entity_type = ? AND entity_id = ? AND action_type = ?",
            arrayOf(entityType, entityId, actionType),
            null,
            null,
            "updated_at DESC",
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val syncStatus = cursor.getStringByName("sync_status").orEmpty()
                val lastError = cursor.getStringByName("last_error")?.takeIf { it.isNotBlank() }
                return when (syncStatus) {
                    "CONFIRMED" -> ManualOrderSyncState.SERVER to null
                    "FAILED" -> ManualOrderSyncState.ERROR to lastError
                    "SENDING" -> ManualOrderSyncState.SENDING to null
                    else -> ManualOrderSyncState.LOCAL to lastError
                }
            }
        }

        // Without any action row, an order already marked SERVER counts as synced. A missing
        // order, or any other record state, counts as LOCAL.
        db.query(
            "orders",
            arrayOf("record_state"),
            "order_id = ?",
            arrayOf(entityId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val recordState = cursor.getStringByName("record_state").orEmpty()
                if (recordState == "SERVER") {
                    return ManualOrderSyncState.SERVER to null
                }
            }
        }

        return ManualOrderSyncState.LOCAL to null
    }

    private fun ensureBuildingForManualOrder(
        db: SQLiteDatabase,
        address: String,
        addressParts: AddressParts,
        timestamp: String,
        managerName: String = ""
    ): ManualBuildingLink {
        val street = addressParts.street.trim()
        val buildingNumber = addressParts.buildingNumber.trim()
        val normalizedManagerName = managerName.trim()
        // Searching by parts needs both a street and a number; otherwise the whole address must
        // equal address_full exactly, in case too. Example: "Polna 12/4" searches street Polna and
        // number 12, while "Rynek" alone parses with an empty number and searches address_full
        // "Rynek".
        val hasSplitAddress = street.isNotBlank() && buildingNumber.isNotBlank()
        val normalizedAddress = if (hasSplitAddress) {
            "$street $buildingNumber".trim()
        } else {
            address
        }

        // When several buildings share the street and number, the most recently updated one wins.
        // Imported buildings have an empty updated_at, so they sort last.
        db.query(
            "buildings",
            arrayOf("building_id", "manager_id", "manager_name", "emergency_operator", "emergency_billing_mode"),
            if (hasSplitAddress) "street = ? AND building_number = ?" else "address_full = ?",
            if (hasSplitAddress) arrayOf(street, buildingNumber) else arrayOf(normalizedAddress),
            null,
            null,
            "updated_at DESC, created_at DESC",
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val existingManagerName = cursor.getString(2).orEmpty()
                val resolvedManagerName = existingManagerName.ifBlank { normalizedManagerName }
                val existingManagerId = cursor.getString(1)?.takeIf { it.isNotBlank() }
                val resolvedManagerId = existingManagerId
                    ?: resolvedManagerName.takeIf { it.isNotBlank() }?.let { StableIds.entity("manager", it) }
                // A manager already on the building always wins over the hint. The hint only fills
                // a building with a blank manager name; then the building row and a manager row
                // are written with an id derived from the hint's name.
                if (existingManagerName.isBlank() && resolvedManagerName.isNotBlank()) {
                    val values = ContentValues().apply {
                        put("manager_id", resolvedManagerId)
                        put("manager_name", resolvedManagerName)
                        put("administrator_name", resolvedManagerName)
                        put("updated_at", timestamp)
                    }
                    db.update("buildings", values, "building_id = ?", arrayOf(cursor.getString(0).orEmpty()))
                    upsertManager(db, resolvedManagerId.orEmpty(), resolvedManagerName)
                }
                // requiresManagerCompletion is true when neither the building nor the hint names a
                // manager. createManualAdminOrder then adds a warning line to the order notes.
                return ManualBuildingLink(
                    buildingId = cursor.getString(0).orEmpty(),
                    managerId = resolvedManagerId,
                    managerName = resolvedManagerName,
                    emergencyOperator = cursor.getString(3).orEmpty(),
                    emergencyBillingMode = cursor.getString(4).orEmpty(),
                    requiresManagerCompletion = resolvedManagerName.isBlank()
                )
            }
        }

        // The new id depends on street and number, or on the whole address used for both when
        // those are missing. The same address typed again therefore finds this building through
        // the lookup above instead of creating another one.
        val fallbackBuildingId = StableIds.entity(
            "building",
            street.ifBlank { normalizedAddress },
            buildingNumber.ifBlank { normalizedAddress }
        )
        buildString {
            append("Automatycznie dodano z ręcznego zlecenia.")
            append("\nWymagane uzupełnienie: kto zarządza budynkiem.")
        }
        val managerId = normalizedManagerName
            .takeIf { it.isNotBlank() }
            ?.let { StableIds.entity("manager", it) }
        // A manager row is written only when a hint was given.
        if (!managerId.isNullOrBlank()) {
            upsertManager(db, managerId, normalizedManagerName)
        }
        val buildingValues = ContentValues().apply {
            put("building_id", fallbackBuildingId)
            put("lp", "")
            put("address_full", normalizedAddress)
            put("street", street)
            put("building_number", buildingNumber)
            put("local_number", "")
            put("city", "")
            put("postal_code", "")
            if (managerId.isNullOrBlank()) putNull("manager_id") else put("manager_id", managerId)
            put("manager_name", normalizedManagerName)
            put("branch", "")
            put("custom_name", "")
            put("administrator_name", normalizedManagerName)
            put("emergency_operator", "")
            put("emergency_billing_mode", "")
            put("building_type", "")
            put("active_status", 1)
            // The line asking to fill in the manager is added only when no manager name is known.
            put(
                "notes",
                if (normalizedManagerName.isBlank()) {
                    "Automatycznie dodano z recznego zlecenia.\nWymagane uzupelnienie: kto zarzadza budynkiem."
                } else {
                    "Automatycznie dodano z recznego zlecenia."
                }
            )
            put("created_at", timestamp)
            put("updated_at", timestamp)
        }
        // A building row with the same id is replaced entirely, including its created_at and
        // notes.
        db.insertWithOnConflict("buildings", null, buildingValues, SQLiteDatabase.CONFLICT_REPLACE)
        return ManualBuildingLink(
            buildingId = fallbackBuildingId,
            managerId = managerId,
            managerName = normalizedManagerName,
            emergencyOperator = "",
            emergencyBillingMode = "",
            requiresManagerCompletion = normalizedManagerName.isBlank()
        )
    }

    /**
     * Creates a WYNIKOWE child order through the public suspend overload, so it takes syncMutex.
     * No backend is passed, so the CREATE_ORDER action stays PENDING until a later flush or
     * import. forceInvoice is true when the parent's normalized settlement type is PRYWATNIE or
     * FIRMA.
     */
    suspend fun createFollowUpOrder(parent: OpenOrderItem): String {
        return createManualAdminOrder(
            address = parent.address,
            scope = "Naprawa: ${parent.issueDescription.ifBlank { parent.address }}",
            description = parent.issueDescription,
            note = "Zlecenie wynikowe",
            reportedBy = parent.reporter,
            contactPhone = parent.contactPhone,
            priority = parent.priority,
            plannedDate = "",
            reporterMode = parent.settlementType,
            assignedTechnicianName = "",
            plannedPrice = "",
            createdByName = "System",
            createdByRole = "ADMIN",
            orderType = OrderType.WYNIKOWE,
            parentOrderId = parent.systemId,
            forceInvoice = requiresInvoice(Order("", "", "", normalizeSettlementType(parent.settlementType), false, ""))
        ).orderId
    }

    suspend fun createFollowUpOrderFromOrderId(
        parentOrderId: String,
        createdByName: String,
        createdByRole: String,
    ): String {
        // Accepts either the internal or the external id. When several rows match, the most
        // recently updated one becomes the parent.
        val normalizedParentId = parentOrderId.trim()
        require(normalizedParentId.isNotBlank()) { "Brak parent_order_id" }

        // The source cursor stays open until the follow-up order has been created.
        return helper.readableDatabase.query(
            "orders",
            arrayOf(
                "order_id",
                "address_snapshot",
                "title",
                "description",
                "reported_by_name",
                "contact_phone",
                "priority",
                "settlement_type",
            ),
            "order_id = ? OR external_order_id = ?",
            arrayOf(normalizedParentId, normalizedParentId),
            null,
            null,
            "updated_at DESC",
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                error("Nie znaleziono zlecenia źródłowego: $parentOrderId")
            }
            // The values are copied out of the cursor before the suspend call below. Blank parent
            // fields get defaults there: reporter System, priority normalny, settlement WSPOLNOTA,
            // and a blank description takes the parent's title.
            val source = object {
                val orderId = cursor.getString(0).orEmpty()
                val address = cursor.getString(1).orEmpty()
                val title = cursor.getString(2).orEmpty()
                val description = cursor.getString(3).orEmpty()
                val reportedByName = cursor.getString(4).orEmpty()
                val contactPhone = cursor.getString(5).orEmpty()
                val priority = cursor.getString(6).orEmpty()
                val settlementType = cursor.getString(7).orEmpty()
            }

            // This suspends on syncMutex while the read cursor is still open, so the caller must
            // not already hold the mutex.
            createManualAdminOrder(
                address = source.address,
                scope = "Naprawa: ${source.title.ifBlank { source.address }}",
                description = source.description.ifBlank { source.title },
                note = "Zlecenie wynikowe",
                reportedBy = source.reportedByName.ifBlank { "System" },
                contactPhone = source.contactPhone,
                priority = source.priority.ifBlank { "normalny" },
                plannedPrice = "",
                reporterMode = source.settlementType.ifBlank { "WSPOLNOTA" },
                assignedTechnicianName = "",
                plannedDate = "",
                createdByName = createdByName,
                createdByRole = createdByRole,
                orderType = OrderType.WYNIKOWE,
                parentOrderId = source.orderId,
                forceInvoice = requiresInvoice(
                    Order(
                        workDone = "",
                        workingTime = "",
                        material = "",
                        settlementType = normalizeSettlementType(source.settlementType),
                        forceInvoice = false,
                        invoiceData = "",
                    ),
                ),
            ).orderId
        }
    }

    fun getAssignedOpenOrderIdsForTechnician(technicianDisplayName: String): Set<String> {
        // Two sources are merged into one ordered set: order_assignments rows for the technician
        // id built from the trimmed name, and orders whose notes contain "Przydzielono: name".
        // ensureOperationalTechnician builds the id from the same name, so a name written
        // differently leads to a different id.
        val normalizedTechnicianName = technicianDisplayName.trim()
        if (normalizedTechnicianName.isBlank()) {
            return emptySet()
        }

        val technicianId = StableIds.entity("technician", normalizedTechnicianName)
        val db = helper.readableDatabase
        val assignedOrderIds = linkedSetOf<String>()

        // This query does not filter by order status, so assignments of closed orders are returned
        // too.
        db.query(
            "order_assignments",
            arrayOf("order_id"),
            "technician_id = ?",
            arrayOf(technicianId),
            null,
            null,
            "assigned_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        // The note query excludes only ZAMKNIETE. SQLite's LIKE ignores case for ASCII letters, so
        // the marker also matches with different ASCII capitalisation.
        val assignmentMarker = "Przydzielono: $normalizedTechnicianName"
        db.query(
            "orders",
            arrayOf("order_id"),
            "current_status_code != ? AND notes_text LIKE ?",
            arrayOf(OrderStatus.ZAMKNIETE.databaseValue, "%$assignmentMarker%"),
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        return assignedOrderIds
    }

    fun getOpenOrderIdsWithAnyAssignment(): Set<String> {
        // The result is the union of every order with at least one assignment row, grouped by
        // order and of any status, and every open order not under review whose notes contain the
        // generic "Przydzielono:" marker.
        val db = helper.readableDatabase
        val assignedOrderIds = linkedSetOf<String>()

        db.query(
            "order_assignments",
            arrayOf("order_id"),
            null,
            null,
            "order_id",
            null,
            "assigned_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        db.query(
            "orders",
            arrayOf("order_id"),
            "current_status_code NOT IN (?, ?) AND requires_review = 0 AND notes_text LIKE ?",
            arrayOf(
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                "%Przydzielono:%",
            ),
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getString(0).orEmpty()
                if (orderId.isNotBlank()) {
                    assignedOrderIds.add(orderId)
                }
            }
        }

        return assignedOrderIds
    }

    fun getBuildings(): List<BuildingItem> {
        val db = helper.readableDatabase

        // Only active buildings (active_status 1), sorted by address with ASCII case ignored. NULL
        // columns read as empty strings.
        return db.query(
            "buildings",
            arrayOf(
                "building_id",
                "lp",
                "address_full",
                "street",
                "building_number",
                "local_number",
                "manager_name",
                "branch",
                "custom_name",
                "emergency_operator",
                "emergency_billing_mode",
                "notes",
                "manager_id",
                "building_type",
                "active_status",
            ),
            "active_status = ?",
            arrayOf("1"),
            null,
            null,
            "address_full COLLATE NOCASE ASC",
        ).use { cursor ->
            val buildings = mutableListOf<BuildingItem>()
            while (cursor.moveToNext()) {
                val buildingId = cursor.getString(0).orEmpty()
                val lp = cursor.getString(1).orEmpty()
                val addressFull = cursor.getString(2).orEmpty()
                val street = cursor.getString(3).orEmpty()
                val buildingNumber = cursor.getString(4).orEmpty()
                val localNumber = cursor.getString(5).orEmpty()
                val managerName = cursor.getString(6).orEmpty()
                val branch = cursor.getString(7).orEmpty()
                val customName = cursor.getString(8).orEmpty()
                val emergencyOperator = cursor.getString(9).orEmpty()
                val emergencyBillingMode = cursor.getString(10).orEmpty()
                val notes = cursor.getString(11).orEmpty()
                val managerId = cursor.getString(12).orEmpty()
                val buildingType = cursor.getString(13).orEmpty()
                // Always true here because of the filter, but the value is still mapped from the
                // column.
                val activeStatus = cursor.getInt(14) == 1

                buildings.add(
                    BuildingItem(
                        id = buildingId,
                        lp = lp,
                        address = addressFull,
                        manager = managerName,
                        branch = branch,
                        customName = customName,
                        emergencyOperator = emergencyOperator,
                        emergencyBillingMode = emergencyBillingMode,
                        notes = notes,
                        registry = BuildingRegistryData(
                            id = buildingId,
                            managerId = managerId,
                            address = addressFull,
                            street = street,
                            buildingNumber = buildingNumber,
                            localNumber = localNumber,
                            buildingType = buildingType,
                            isActive = activeStatus,
                        ),
                    ),
                )
            }
            buildings
        }
    }

    fun getBuildingContacts(building: BuildingItem): List<BuildingContactItem> {
        // Registry street and number are preferred over parsing the address text.
        val resolvedAddress = resolveBuildingAddressParts(building)
        // Contacts are matched by building id or, for contacts saved without one, by street and
        // number. Without a registry id only the address match is used.
        val whereClause = if (building.registry.id.isNotBlank()) {
            "building_id = ? OR (street = ? AND building_number = ?)"
        } else {
            "street = ? AND building_number = ?"
        }
        val whereArgs = if (building.registry.id.isNotBlank()) {
            arrayOf(building.registry.id, resolvedAddress.street, resolvedAddress.buildingNumber)
        } else {
            arrayOf(resolvedAddress.street, resolvedAddress.buildingNumber)
        }

        // Sorted by local number with ASCII case ignored, as text, so "10" comes before "2";
        // within one local, newest first.
        return helper.readableDatabase.query(
            "building_contacts",
            arrayOf(
                "building_contact_id",
                "building_id",
                "address_snapshot",
                "street",
                "building_number",
                "local_number",
                "phone_number",
                "created_at",
                "created_by",
                "created_by_role",
            ),
            whereClause,
            whereArgs,
            null,
            null,
            "local_number COLLATE NOCASE ASC, created_at DESC",
        ).use { cursor ->
            val contacts = mutableListOf<BuildingContactItem>()
            while (cursor.moveToNext()) {
                contacts.add(
                    BuildingContactItem(
                        id = cursor.getString(0).orEmpty(),
                        buildingId = cursor.getString(1).orEmpty(),
                        address = cursor.getString(2).orEmpty(),
                        street = cursor.getString(3).orEmpty(),
                        buildingNumber = cursor.getString(4).orEmpty(),
                        localNumber = cursor.getString(5).orEmpty(),
                        phoneNumber = cursor.getString(6).orEmpty(),
                        createdAt = cursor.getString(7).orEmpty(),
                        createdBy = cursor.getString(8).orEmpty(),
                        createdByRole = cursor.getString(9).orEmpty(),
                    ),
                )
            }
            contacts
        }
    }

    fun saveBuildingContacts(
        building: BuildingItem,
        localNumber: String,
        phoneNumbers: String,
        createdByName: String,
        createdByRole: String,
    ): Int {
        // Returns the number of phone lines written, not the number of new rows. A phone already
        // stored for the same building and local is replaced and still counts.
        val resolvedLocalNumber = localNumber.trim()
        require(resolvedLocalNumber.isNotBlank()) { "Numer lokalu nie może być pusty" }
        val resolvedPhoneValue = normalizeContactPhones(phoneNumbers)
        require(resolvedPhoneValue.isNotBlank()) { "Telefon nie może być pusty" }

        val resolvedAddress = resolveBuildingAddressParts(building)
        // The snapshot is "street number" when both parts are known, otherwise the building's full
        // address.
        val addressSnapshot = resolveBuildingSnapshotAddress(resolvedAddress, building.address)
        val db = helper.writableDatabase

        db.beginTransaction()
        return try {
            // A building without a registry id stores its contacts with a NULL building_id and ids
            // built from "street|number".
            val persistedBuildingId = building.registry.id.takeIf { it.isNotBlank() }
            val createdAt = Instant.now().toString()
            val inserted = insertBuildingContacts(
                db = db,
                buildingId = persistedBuildingId,
                addressSnapshot = addressSnapshot,
                addressParts = resolvedAddress,
                normalizedLocalNumber = resolvedLocalNumber,
                normalizedPhones = resolvedPhoneValue,
                createdByName = createdByName,
                createdByRole = createdByRole,
                createdAt = createdAt,
            )
            db.setTransactionSuccessful()
            inserted
        } finally {
            db.endTransaction()
        }
    }

    fun saveBuildingContactsForAddress(
        address: String,
        localNumber: String,
        phoneNumbers: String,
        createdByName: String,
        createdByRole: String,
    ): Int {
        // Runs of whitespace become single spaces before validation and parsing, so "  Polna   12
        // " becomes "Polna 12".
        val normalizedInputAddress = address.trim().replace(Regex("\\s+"), " ")
        require(normalizedInputAddress.isNotBlank()) { "Uzupe?nij adres budynku" }

        val resolvedLocalNumber = localNumber.trim()
        require(resolvedLocalNumber.isNotBlank()) { "Numer lokalu nie może być pusty" }

        val resolvedPhoneValue = normalizeContactPhones(phoneNumbers)
        require(resolvedPhoneValue.isNotBlank()) { "Telefon nie może być pusty" }

        val addressParts = parseAddressParts(normalizedInputAddress)
        val db = helper.writableDatabase

        db.beginTransaction()
        return try {
            val createdAt = Instant.now().toString()
            // Unlike saveBuildingContacts, this may create a building. No manager hint is passed,
            // so a newly created building is marked as needing its manager.
            val persistedBuilding = ensureBuildingForManualOrder(db, normalizedInputAddress, addressParts, createdAt)
            val addressSnapshot = resolveBuildingSnapshotAddress(addressParts, normalizedInputAddress)
            val inserted = insertBuildingContacts(
                db = db,
                buildingId = persistedBuilding.buildingId.takeIf { it.isNotBlank() },
                addressSnapshot = addressSnapshot,
                addressParts = addressParts,
                normalizedLocalNumber = resolvedLocalNumber,
                normalizedPhones = resolvedPhoneValue,
                createdByName = createdByName,
                createdByRole = createdByRole,
                createdAt = Instant.now().toString(),
            )
            db.setTransactionSuccessful()
            inserted
        } finally {
            db.endTransaction()
        }
    }

    fun getBuildingContactsForAddress(address: String): List<BuildingContactItem> {
        // Matches only by parsed street and building number. Building ids and the local number in
        // the address are ignored, and an address that parses with an empty number only matches
        // contacts stored with an empty number.
        val normalizedAddress = address.trim().replace(Regex("\\s+"), " ")
        if (normalizedAddress.isBlank()) return emptyList()

        val parsedAddress = parseAddressParts(normalizedAddress)
        val db = helper.readableDatabase
        val items = mutableListOf<BuildingContactItem>()

        db.query(
            "building_contacts",
            arrayOf(
                "building_contact_id",
                "building_id",
                "address_snapshot",
                "street",
                "building_number",
                "local_number",
                "phone_number",
                "created_at",
                "created_by",
                "created_by_role"
            ),
            "street = ? AND building_number = ?",
            arrayOf(parsedAddress.street, parsedAddress.buildingNumber),
            null,
            null,
            "local_number COLLATE NOCASE ASC, created_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                items += BuildingContactItem(
                    id = cursor.getString(0).orEmpty(),
                    buildingId = cursor.getString(1).orEmpty(),
                    address = cursor.getString(2).orEmpty(),
                    street = cursor.getString(3).orEmpty(),
                    buildingNumber = cursor.getString(4).orEmpty(),
                    localNumber = cursor.getString(5).orEmpty(),
                    phoneNumber = cursor.getString(6).orEmpty(),
                    createdAt = cursor.getString(7).orEmpty(),
                    createdBy = cursor.getString(8).orEmpty(),
                    createdByRole = cursor.getString(9).orEmpty()
                )
            }
        }

        return items
    }

    private fun insertBuildingContacts(
        db: SQLiteDatabase,
        buildingId: String?,
        addressSnapshot: String,
        addressParts: AddressParts,
        normalizedLocalNumber: String,
        normalizedPhones: String,
        createdByName: String,
        createdByRole: String,
        createdAt: String
    ): Int {
        // One row per non-blank line of the already normalized phone text. Example: phones
        // "600100200\n600100201" for local 4 give two rows whose ids differ only in the phone.
        val phoneNumbers = normalizedPhones.split('\n').filter { it.isNotBlank() }
        phoneNumbers.forEach { phoneNumber ->
            // Without a building id the contact is keyed by street and building number.
            val contactId = StableIds.entity(
                "building-contact",
                buildingId ?: (addressParts.street + "|" + addressParts.buildingNumber),
                normalizedLocalNumber,
                phoneNumber
            )
            val values = ContentValues().apply {
                put("building_contact_id", contactId)
                if (buildingId.isNullOrBlank()) putNull("building_id") else put("building_id", buildingId)
                put("address_snapshot", addressSnapshot)
                put("street", addressParts.street)
                put("building_number", addressParts.buildingNumber)
                put("local_number", normalizedLocalNumber)
                put("phone_number", phoneNumber)
                put("created_at", createdAt)
                put("created_by", createdByName.trim())
                put("created_by_role", createdByRole.trim())
            }
            db.insertWithOnConflict(
                "building_contacts",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
        return phoneNumbers.size
    }

    private fun resolveBuildingSnapshotAddress(
        addressParts: AddressParts,
        fallbackAddress: String
    ): String {
        // Example: street Polna and number 12 give "Polna 12" even when the typed address also
        // held a local number. With either part blank, the trimmed fallback is used.
        val snapshotAddress = if (addressParts.street.isNotBlank() && addressParts.buildingNumber.isNotBlank()) {
            "${addressParts.street} ${addressParts.buildingNumber}".trim()
        } else {
            fallbackAddress.trim()
        }
        return snapshotAddress
    }

    private fun buildBuildingAddressKey(
        addressParts: AddressParts,
        fallbackAddress: String
    ): String {
        // Lower-cases the snapshot address, turns each run of characters other than ASCII letters,
        // digits and Polish lower-case letters into one space, and collapses spaces. "Polna 12"
        // becomes "polna 12", and "Al. Jana-Pawła 3" becomes "al jana pawła 3".
        return resolveBuildingSnapshotAddress(addressParts, fallbackAddress)
            .lowercase()
            .replace(Regex("[^a-z0-9ąćęłńóśźż]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    fun getOpenOrders(): List<OpenOrderItem> {
        // Open means neither ZAMKNIETE nor DO_SPRAWDZENIA and not flagged for review. Sorting is
        // by priority rank (awaryjny 0, pilny 1, normalny 2, anything else 3), then by reopen time
        // or, when that is empty, creation time, newest first, then by last update.
        val db = helper.readableDatabase
        val orders = mutableListOf<OpenOrderItem>()
        // This list reads no assignment columns, whereas getOpenOrderById takes them from the
        // latest assignment.
        db.query(
            "orders",
            openOrderListProjection,
            "current_status_code NOT IN (?, ?) AND requires_review = 0",
            arrayOf(OrderStatus.ZAMKNIETE.databaseValue, OrderStatus.DO_SPRAWDZENIA.databaseValue),
            null,
            null,
            """
            CASE
                WHEN LOWER(TRIM(priority)) = 'awaryjny' THEN 0
                WHEN LOWER(TRIM(priority)) = 'pilny' THEN 1
                WHEN LOWER(TRIM(priority)) = 'normalny' THEN 2
                ELSE 3
            END ASC,
            COALESCE(NULLIF(reopened_at, ''), created_at) DESC,
            updated_at DESC
            """.trimIndent()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                orders += cursor.toOpenOrderItem()
            }
        }
        return orders
    }

    fun getOpenOrderById(id: String): OpenOrderItem? {
        // Accepts an external or internal id. The assignment join gives the item its latest
        // technician. Closed, review and flagged orders return null even when the id exists.
        if (id.isBlank()) return null
        val db = helper.readableDatabase
        db.rawQuery(
            """
                SELECT ${orderProjectionWithAssignment.joinToString(", ")}
                $orderQueryWithLatestAssignment
                WHERE o.current_status_code NOT IN (?, ?)
                  AND o.requires_review = 0
                  AND (o.external_order_id = ? OR o.order_id = ?)
                ORDER BY o.updated_at DESC
                LIMIT 1
                """.trimIndent(),
            arrayOf(
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                id,
                id
            )
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return cursor.toOpenOrderItem()
        }
    }

    fun getCompletedOrders(): List<CompletedOrderItem> {
        val db = helper.readableDatabase
        val orders = mutableListOf<CompletedOrderItem>()
        // Only rows whose source_sheet is SUBMITTED_ORDER count as completed. Closed or review
        // orders from other sheets, such as ADMIN_FORM or ADMIN_NEXT_STEP, appear in neither this
        // list nor getOpenOrders. Sorting is by closed_at, then updated_at, then created_at,
        // newest first.
        db.query(
            "orders",
            completedOrderListProjection,
            "source_sheet = ? AND current_status_code IN (?, ?)",
            arrayOf("SUBMITTED_ORDER", OrderStatus.ZAMKNIETE.databaseValue, OrderStatus.DO_SPRAWDZENIA.databaseValue),
            null,
            null,
            "closed_at DESC, updated_at DESC, created_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                orders += cursor.toCompletedOrderItem()
            }
        }
        return orders
    }

    fun getCompletedOrderById(id: String): CompletedOrderItem? {
        if (id.isBlank()) return null
        val db = helper.readableDatabase
        // Same filter as the list, by internal or external id, but with the wider orderProjection,
        // so prices, materials and times are filled in.
        db.query(
            "orders",
            orderProjection,
            "source_sheet = ? AND current_status_code IN (?, ?) AND (external_order_id = ? OR order_id = ?)",
            arrayOf(
                "SUBMITTED_ORDER",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                id,
                id
            ),
            null,
            null,
            "updated_at DESC",
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return cursor.toCompletedOrderItem()
        }
    }

    fun updateCompletedOrderDetails(
        orderId: String,
        actualWork: String,
        finalTime: String,
        finalMaterial: String,
        netPrice: String,
        notes: String
    ) {
        // resolveStoredOrderId maps an external id to the internal one. An unknown id throws
        // IllegalStateException before anything is written. No status filter applies, so an open
        // order can be edited this way too.
        val resolvedOrderId = checkNotNull(resolveStoredOrderId(orderId)) {
            "Nie znaleziono zlecenia $orderId w SQLite"
        }
        val updatedAt = Instant.now().toString()
        // The values overwrite the stored ones rather than merging, trimmed. actual_cost is parsed
        // again from the price text, with unparsable text giving 0.0.
        helper.writableDatabase.run {
            val values = ContentValues().apply {
                put("actual_work_text", actualWork.trim())
                put("final_time_text", finalTime.trim())
                put("actual_material_text", finalMaterial.trim())
                put("net_price_text", netPrice.trim())
                put("actual_cost", parseMoney(netPrice))
                put("notes_text", notes.trim())
                put("updated_at", updatedAt)
            }
            val updated = update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            if (updated <= 0) {
                throw IllegalStateException("Nie udało się zaktualizować zlecenia $orderId")
            }
        }
    }

    fun updateOpenOrderMeetingReminder(
        orderId: String,
        scheduledAt: String,
        reminder: String
    ) {
        val resolvedOrderId = checkNotNull(resolveStoredOrderId(orderId)) {
            "Nie znaleziono zlecenia $orderId w SQLite"
        }
        val updatedAt = Instant.now().toString()
        helper.writableDatabase.run {
            val values = ContentValues().apply {
                // The meeting time is stored as the given text, with no format check, and
                // planned_start_at also drives planned dates shown for open orders.
                put("planned_start_at", scheduledAt.trim())
                put("reminder_text", reminder.trim())
                put("updated_at", updatedAt)
            }
            val updated = update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            if (updated <= 0) {
                throw IllegalStateException("Nie udało się zapisać przypomnienia dla zlecenia $orderId")
            }
        }
    }

    fun updateOpenOrderContactPhone(orderId: String, contactPhone: String) {
        val resolvedOrderId = checkNotNull(resolveStoredOrderId(orderId)) {
            "Nie znaleziono zlecenia $orderId w SQLite"
        }
        val updatedAt = Instant.now().toString()
        helper.writableDatabase.run {
            val values = ContentValues().apply {
                // Empty input stores an empty phone list.
                put("contact_phone", normalizeContactPhones(contactPhone))
                put("updated_at", updatedAt)
            }
            val updated = update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            if (updated <= 0) {
                throw IllegalStateException("Nie udało się zapisać telefonu dla zlecenia $orderId")
            }
        }
    }

    fun getReviewItems(): List<ReviewItem> {
        // Hidden names are read once from preferences. Cached rows for hidden files are filtered
        // out here even if an import wrote them before they were hidden. Sorting is by saved_at,
        // then file name, newest first.
        val hiddenReviewFileNames = hiddenReviewFileNames()
        val db = helper.readableDatabase
        val items = mutableListOf<ReviewItem>()
        db.query(
            "review_items_cache",
            arrayOf(
                "file_name",
                "type",
                "status",
                "saved_at",
                "order_id",
                "address",
                "submitted_by",
                "submitted_role",
                "working_time",
                "material",
                "findings",
                "work_done",
                "cash_collected",
                "invoice_data",
                "photos_info"
            ),
            null,
            null,
            null,
            null,
            "saved_at DESC, file_name DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                items += ReviewItem(
                    fileName = cursor.getString(0).orEmpty(),
                    type = cursor.getString(1).orEmpty(),
                    status = cursor.getString(2).orEmpty(),
                    savedAt = cursor.getString(3).orEmpty(),
                    orderId = cursor.getString(4).orEmpty(),
                    address = cursor.getString(5).orEmpty(),
                    submittedBy = cursor.getString(6).orEmpty(),
                    submittedRole = cursor.getString(7).orEmpty(),
                    workingTime = cursor.getString(8).orEmpty(),
                    material = cursor.getString(9).orEmpty(),
                    findings = cursor.getString(10).orEmpty(),
                    workDone = cursor.getString(11).orEmpty(),
                    cashCollected = cursor.getString(12).orEmpty(),
                    invoiceData = cursor.getString(13).orEmpty(),
                    photosInfo = cursor.getString(14).orEmpty()
                )
            }
        }
        return items.filterNot { it.fileName in hiddenReviewFileNames }
    }

    fun applyReviewDecision(
        orderId: String,
        action: ReviewAction,
        decidedByName: String,
        decidedByRole: String,
        comment: String,
    ) {
        // Decision table: APPROVE_FINAL closes; APPROVE_PARTIAL and REJECT move back to W_TRAKCIE;
        // QUESTION sends to DO_SPRAWDZENIA. Checks, note and status change share one transaction,
        // so a failed check leaves the order untouched.
        val orderId = resolveStoredOrderId(orderId) ?: error("Nie znaleziono zlecenia $orderId w SQLite")
        val nowIso = java.time.Instant.now().toString()
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // The snapshot falls back through order columns, logs and the newest review cache row,
            // so data present only in the review item still satisfies canClose.
            val current = getOrderReviewSnapshot(db, orderId)
            val nextStatus = applyReviewAction(action)
            if (action == ReviewAction.APPROVE_FINAL && !canClose(current)) {
                error("Brak wymaganych danych do zamkni\u0119cia: co zrobiono, czas, materia\u0142")
            }
            // Invoice data is required when closing an order settled as PRYWATNIE or FIRMA, or one
            // with force_invoice. It is looked for after "Dane do FV:" in the notes and then in
            // the review cache.
            if (nextStatus == OrderStatus.ZAMKNIETE && requiresInvoice(current) && current.invoiceData.isBlank()) {
                error("Brak faktury")
            }
            val safeAdminName = decidedByName.trim().ifBlank { "Administrator" }
            val adminUserId = ensureOperationalUser(
                db = db,
                fullName = safeAdminName,
                roleCode = decidedByRole.trim().ifBlank { "ADMIN" },
            )
            // The note records the action name and the optional comment. Its author is a user
            // built from the decider's name and role.
            val commentLine = buildString {
                append("Review v2: ").append(action.name)
                if (comment.isNotBlank()) append("\nKomentarz: ").append(comment.trim())
            }
            saveOrderNote(
                db = db,
                orderId = orderId,
                authorUserId = adminUserId,
                submittedRole = decidedByRole.trim().ifBlank { "ADMIN" },
                content = commentLine,
                createdAt = nowIso,
            )
            db.update(
                "orders",
                ContentValues().apply {
                    put("current_status_code", nextStatus.databaseValue)
                    put("raw_status", nextStatus.label)
                    // requires_review and to_verify_flag become 1 only for QUESTION. closed_at is
                    // set on a close and cleared otherwise, which also clears it on an order that
                    // had been closed.
                    put("requires_review", if (nextStatus == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                    put("to_verify_flag", if (nextStatus == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                    put("closed_at", if (nextStatus == OrderStatus.ZAMKNIETE) nowIso else "")
                    put("updated_at", nowIso)
                },
                "order_id = ?",
                arrayOf(orderId),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the note id, or null when the order id or the trimmed text is blank. orderId must
     * already be the internal order_id; no external id is resolved here. The author id is stored
     * as given.
     */
    fun saveOrderNote(orderId: String, authorUserId: String, submittedRole: String, content: String, createdAt: String): String? =
        content.trim().let { safeNote ->
        if (orderId.isBlank() || safeNote.isBlank()) {
            null
        } else {
            withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderNote(db, orderId, authorUserId, submittedRole, safeNote, createdAt)
            }
        }
    }

    fun saveTechnicianVisitNote(orderId: String, submittedBy: String, submittedRole: String, content: String) {
        val safeContent = content.trim()
        // Blank content throws before anything else. The order is resolved before the transaction,
        // so an unknown id also fails with nothing written.
        require(safeContent.isNotBlank()) { "Brak tresci notatki" }
        val orderId = resolveStoredOrderId(orderId) ?: error("Nie znaleziono zlecenia $orderId w SQLite")
        val createdAt = java.time.Instant.now().toString()
        withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                val userId = ensureOperationalUser(
                    db = db,
                    fullName = submittedBy.trim().ifBlank { "Technik" },
                    roleCode = submittedRole.ifBlank { "TECHNICIAN" },
                )
                // The visit note is written twice in one transaction: as an order_notes row and
                // merged into orders.notes_text, where a text already contained there is not
                // appended again.
                val existing = getOrderNotesText(db, orderId)
                val merged = mergeOrderNotes(existing, safeContent)
                saveOrderNote(db, orderId, userId, submittedRole.ifBlank { "TECHNICIAN" }, safeContent, createdAt)
                db.update(
                    "orders",
                    ContentValues().apply {
                        put("notes_text", merged)
                        put("updated_at", createdAt)
                    },
                    "order_id = ?",
                    arrayOf(orderId),
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    fun saveOrderAssignment(orderId: String, technicianId: String?, assignedByUserId: String?, assignedAt: String, createdAt: String): String? {
        // A blank order or technician id returns null and writes nothing. Both ids are stored as
        // given, without resolving external ids.
        if (orderId.isBlank() || technicianId.isNullOrBlank()) return null
        return withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderAssignment(db, orderId, technicianId, assignedByUserId, assignedAt, createdAt)
        }
    }

    /**
     * A numberOfPeople below 1 is stored as 1 by the private overload.
     */
    fun saveOrderTimeLog(orderId: String, technicianId: String?, workingTime: String, numberOfPeople: Int, createdAt: String): String? =
        workingTime.trim().let { safeTimeValue ->
        if (orderId.isBlank() || safeTimeValue.isBlank()) {
            null
        } else {
            withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderTimeLog(db, orderId, technicianId, safeTimeValue, numberOfPeople, createdAt)
            }
        }
    }

    /**
     * The material name is trimmed, but quantity and unit are stored exactly as given.
     */
    fun saveOrderMaterial(orderId: String, technicianId: String?, materialName: String, quantity: String, unit: String, createdAt: String): String? =
        materialName.trim().let { safeMaterialName ->
        if (orderId.isBlank() || safeMaterialName.isBlank()) {
            null
        } else {
            withLocalDatabaseRecoveryLocked {
            val db = helper.writableDatabase
            saveOrderMaterial(db, orderId, technicianId, safeMaterialName, quantity, unit, createdAt)
            }
        }
    }

    fun assignOrderToTechnician(
        orderId: String,
        technicianDisplayName: String,
        assignedByName: String,
        assignedByRole: String,
        priority: String,
        markAsCompleted: Boolean,
    ) {
        // Assigns and optionally closes in one transaction. Users and the technician row come
        // first, then the close checks, then the assignment, order update and note. A failed check
        // rolls back the user rows written just before it.
        val safeTechnicianName = technicianDisplayName.trim()
        require(safeTechnicianName.isNotBlank()) { "Wybierz technika" }
        val safePriority = normalizeManualPriority(priority)
        val orderId = resolveStoredOrderId(orderId) ?: error("Nie znaleziono zlecenia $orderId w SQLite")
        val createdAt = java.time.Instant.now().toString()
        // Completing sets ZAMKNIETE with raw status WYKONANE. Otherwise the order gets W_TRAKCIE
        // with DO WYKONANIA, and closed_at is cleared.
        val targetStatusCode = if (markAsCompleted) {
            OrderStatus.ZAMKNIETE.databaseValue
        } else {
            OrderStatus.W_TRAKCIE.databaseValue
        }
        val targetRawStatus = if (markAsCompleted) "WYKONANE" else "DO WYKONANIA"
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val assignerUserId = ensureOperationalUser(
                db = db,
                fullName = assignedByName.trim().ifBlank { "Administrator" },
                roleCode = assignedByRole.trim().ifBlank { "ADMIN" },
            )
            val technicianUserId = ensureOperationalUser(
                db = db,
                fullName = safeTechnicianName,
                roleCode = "TECHNICIAN",
            )
            // Returns null only for a blank name, which the require above has already rejected.
            val technicianId = ensureOperationalTechnician(
                db = db,
                userId = technicianUserId,
                fullName = safeTechnicianName,
            ) ?: error("Nie udało się przygotować technika do przydziału")

            // The close checks use the stored snapshot, so values not yet saved do not count.
            if (markAsCompleted) {
                val snapshot = getOrderReviewSnapshot(db, orderId)
                if (!canClose(snapshot)) {
                    error("Brak wymaganych danych do zamkni\u0119cia: co zrobiono, czas, materia\u0142")
                }
                if (requiresInvoice(snapshot) && snapshot.invoiceData.isBlank()) {
                    error("Brak faktury")
                }
            }

            // Each call adds a new assignment row, because the id includes the timestamp. The
            // newest one is the technician the latest-assignment join reports.
            saveOrderAssignment(
                db = db,
                orderId = orderId,
                technicianId = technicianId,
                assignedByUserId = assignerUserId,
                assignedAt = createdAt,
                createdAt = createdAt,
            )
            db.update(
                "orders",
                ContentValues().apply {
                    put("priority", safePriority)
                    put("current_status_code", targetStatusCode)
                    put("raw_status", targetRawStatus)
                    put("updated_at", createdAt)
                    put("closed_at", if (markAsCompleted) createdAt else "")
                },
                "order_id = ?",
                arrayOf(orderId),
            )
            // The note records technician, priority and target status for the order's history.
            saveOrderNote(
                db = db,
                orderId = orderId,
                authorUserId = assignerUserId,
                submittedRole = assignedByRole.trim().ifBlank { "ADMIN" },
                content = "Przydzielono do: ${safeTechnicianName} | Wa?no??: $safePriority | Status: $targetRawStatus",
                createdAt = createdAt,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Shorthand with closeOrder false and every extra field empty. Through it the
     * waiting-for-approval and tenant-contact steps always throw, and a planned observation cannot
     * be chosen.
     */
    fun saveAdminNextStep(
        orderId: String,
        nextStepLabel: String,
        note: String,
        decidedByName: String,
        decidedByRole: String,
    ) = saveAdminNextStep(orderId, nextStepLabel, note, decidedByName, decidedByRole, false, "", "", "", "", "", "", "")

    // Validates the admin's next-step decision, records it as an order note and updates the order row.
    fun saveAdminNextStep(
        orderId: String,
        nextStepLabel: String,
        note: String,
        decidedByName: String,
        decidedByRole: String,
        closeOrder: Boolean,
        waitingFor: String,
        closeFollowUp: String,
        scheduledAt: String,
        localNumber: String,
        contactPhone: String,
        detailScope: String,
        plannedPrice: String
    ) {
        // The internal id found here is used for every write below.
        val resolvedOrderId = resolveStoredOrderId(orderId)
            ?: throw IllegalStateException("Nie znaleziono zlecenia $orderId w SQLite")
        val trimmedNextStep = nextStepLabel.trim()
        if (trimmedNextStep.isBlank()) {
            throw IllegalArgumentException("Wybierz opcj? co dalej")
        }
        val trimmedNote = note.trim()
        val trimmedWaitingFor = waitingFor.trim()
        val trimmedCloseFollowUp = closeFollowUp.trim()
        val trimmedScheduledAt = scheduledAt.trim()
        val trimmedLocalNumber = localNumber.trim()
        val trimmedContactPhone = normalizeContactPhones(contactPhone)
        val trimmedScope = detailScope.trim()
        val trimmedPlannedPrice = plannedPrice.trim()
        // Example: "Skontaktować się z lokatorem" becomes "skontaktowac sie z lokatorem" and sets
        // isContactLandlord. Extra inner spaces collapse, but punctuation stays and would prevent
        // a match.
        val stepKey = normalizeAdminStepKey(trimmedNextStep)
        val isCloseStep = stepKey == "zamknij"
        val isOfferReadyForClose = stepKey == "wyslij oferte"
        val isContactLandlord = stepKey == "skontaktowac sie z lokatorem"
        val isAwaitingAcceptance = stepKey == "czekamy na akceptacje"
        val closeFollowUpKey = normalizeAdminStepKey(trimmedCloseFollowUp)
        // An observation only counts as a close follow-up: the step is zamknij and the follow-up
        // key is obserwacja.
        val isPlannedObservation = isCloseStep && closeFollowUpKey == "obserwacja"
        // Sending an offer also closes the source order; the offer approval continues in a new
        // follow-up order created below.
        val shouldCloseOrder = closeOrder || isOfferReadyForClose || isCloseStep
        val shouldLowerPriorityAfterClose = isPlannedObservation
        // Checks for required extra fields run before the transaction, so a missing value writes
        // nothing.
        if (isAwaitingAcceptance && trimmedWaitingFor.isBlank()) {
            throw IllegalArgumentException("Wpisz, od kogo czekamy na akceptację")
        }
        if (isPlannedObservation) {
            if (trimmedScheduledAt.isBlank()) {
                throw IllegalArgumentException("Wpisz, kiedy umówiono obserwację")
            }
            if (trimmedLocalNumber.isBlank()) {
                throw IllegalArgumentException("Wpisz numer lokalu")
            }
        }
        if (isContactLandlord) {
            if (trimmedContactPhone.isBlank()) {
                throw IllegalArgumentException("Wpisz numer telefonu")
            }
            if (trimmedLocalNumber.isBlank() && trimmedScope.isBlank()) {
                throw IllegalArgumentException("Wpisz numer mieszkania albo opis")
            }
        }
        if (isAwaitingAcceptance && trimmedScope.isBlank()) {
            throw IllegalArgumentException("Wpisz zakres do akceptacji")
        }
        // reminder_text keeps the step label plus its detail, for example "Czekamy na akceptację:
        // zarządca" or "Zamknij: obserwacja".
        val stepForStorage = when {
            isAwaitingAcceptance && trimmedWaitingFor.isNotBlank() ->
                "$trimmedNextStep: $trimmedWaitingFor"

            isCloseStep && trimmedCloseFollowUp.isNotBlank() ->
                "$trimmedNextStep: $trimmedCloseFollowUp"

            else -> trimmedNextStep
        }
        val now = Instant.now().toString()
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val resolvedAuthorName = decidedByName.trim().ifBlank { "Administrator" }
            val resolvedAuthorRole = decidedByRole.trim().ifBlank { "ADMIN" }
            val resolvedAuthorUserId = ensureOperationalUser(db, resolvedAuthorName, resolvedAuthorRole)
            // The priority is read inside the transaction. Only a planned observation lowers it:
            // awaryjny becomes pilny, and any other value becomes normalny.
            val currentPriority = getOrderPriority(db, resolvedOrderId)
            val nextPriority = if (shouldLowerPriorityAfterClose) {
                downgradePriorityOneLevel(currentPriority)
            } else {
                currentPriority
            }

            // The note lists every non-blank detail that was typed, even ones the chosen step does
            // not need.
            val finalMessage = buildString {
                append("Co dalej: ")
                append(trimmedNextStep)
                if (isAwaitingAcceptance && trimmedWaitingFor.isNotBlank()) {
                    append("\nCzekamy na akceptację od: ")
                    append(trimmedWaitingFor)
                }
                if (isCloseStep && trimmedCloseFollowUp.isNotBlank()) {
                    append("\nPo zamknieciu: ")
                    append(trimmedCloseFollowUp)
                }
                if (trimmedScheduledAt.isNotBlank()) {
                    append("\nKiedy umówiono: ")
                    append(trimmedScheduledAt)
                }
                if (trimmedLocalNumber.isNotBlank()) {
                    append("\nNumer lokalu: ")
                    append(trimmedLocalNumber)
                }
                if (trimmedContactPhone.isNotBlank()) {
                    append("\nTelefon kontaktowy: ")
                    append(trimmedContactPhone)
                }
                if (trimmedScope.isNotBlank()) {
                    append("\nZakres / opis: ")
                    append(trimmedScope)
                }
                if (trimmedPlannedPrice.isNotBlank()) {
                    append("\nCena: ")
                    append(trimmedPlannedPrice)
                }
                if (trimmedNote.isNotBlank()) {
                    append("\nKomentarz: ")
                    append(trimmedNote)
                }
                if (shouldCloseOrder) {
                    append("\nStatus po decyzji: ZAMKNI?TE")
                }
                if (shouldLowerPriorityAfterClose) {
                    append("\nWa?no?? po decyzji: ")
                    append(nextPriority)
                }
            }

            saveOrderNote(
                db = db,
                orderId = resolvedOrderId,
                authorUserId = resolvedAuthorUserId,
                submittedRole = resolvedAuthorRole,
                content = finalMessage,
                createdAt = now
            )

            // Closing resets the review flags and reopen data and sets workflow COMPLETED. Tenant
            // contact moves the order back to W_TRAKCIE and clears closed_at. Every other step
            // changes only the reminder and the update time.
            val values = ContentValues().apply {
                put("reminder_text", stepForStorage)
                if (shouldCloseOrder) {
                    put("current_status_code", OrderStatus.ZAMKNIETE.databaseValue)
                    put("raw_status", OrderStatus.ZAMKNIETE.label)
                    put("requires_review", 0)
                    put("to_verify_flag", 0)
                    put("closed_at", now)
                    put("reopened_at", "")
                    put("reopen_count", 0)
                    put("workflow_status_code", "COMPLETED")
                } else if (isContactLandlord) {
                    put("current_status_code", OrderStatus.W_TRAKCIE.databaseValue)
                    put("raw_status", OrderStatus.W_TRAKCIE.label)
                    put("closed_at", "")
                }
                if (shouldLowerPriorityAfterClose) {
                    put("priority", nextPriority)
                }
                put("updated_at", now)
            }
            db.update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
            // Follow-up orders are written in the same transaction as the decision.
            when {
                // At most one follow-up is created, and the first matching branch decides. A close
                // with a follow-up text other than obserwacja or dalsze prace creates none.
                isOfferReadyForClose -> createOfferApprovalFollowUpOrder(
                    db, resolvedOrderId, resolvedAuthorUserId, resolvedAuthorName, resolvedAuthorRole,
                    trimmedNote, trimmedWaitingFor, now
                )
                isCloseStep && (closeFollowUpKey == ADMIN_STEP_OBSERVATION_KEY || closeFollowUpKey == ADMIN_STEP_FURTHER_WORK_KEY) ->
                    createContinuationFollowUpOrder(
                        db, resolvedOrderId, resolvedAuthorUserId, resolvedAuthorName, resolvedAuthorRole,
                        closeFollowUpKey, trimmedNote, now, nextPriority, trimmedScheduledAt, trimmedLocalNumber
                    )
                isContactLandlord -> createContactTenantFollowUpOrder(
                    db, resolvedOrderId, resolvedAuthorUserId, resolvedAuthorName, resolvedAuthorRole,
                    trimmedNote, trimmedLocalNumber, trimmedContactPhone, trimmedScope, now
                )
                isAwaitingAcceptance -> createWaitingApprovalFollowUpOrder(
                    db, resolvedOrderId, resolvedAuthorUserId, resolvedAuthorName, resolvedAuthorRole,
                    trimmedWaitingFor, trimmedScope, trimmedPlannedPrice, trimmedNote, now
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The forced-closed list in preferences is updated after the commit. upsertOpenOrders
        // reads it and keeps the server's open copy of this order closed on later imports; any
        // non-closing decision removes the order from the list again.
        if (shouldCloseOrder) {
            rememberForcedClosedOrderId(resolvedOrderId)
        } else {
            forgetForcedClosedOrderId(resolvedOrderId)
        }
    }

    // Copies the source order into a new follow-up order waiting for offer approval and adds a note to it.
    private fun createOfferApprovalFollowUpOrder(
        db: SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        note: String,
        waitingFor: String,
        createdAt: String
    ) {
        // Reads the source inside the caller's transaction. A missing source returns without
        // writing anything.
        db.query(
            "orders",
            arrayOf(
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
                "place_details",
                "contact_phone",
                "building_type",
                "priority",
                "settlement_type",
                "net_price_text",
                "planned_net_price_text",
                "planned_cost"
            ),
            "order_id = ?",
            arrayOf(sourceOrderId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return
            }

            // The new id is built from source id and timestamp. The external id uses wall-clock
            // milliseconds, so two follow-ups created in the same millisecond share it.
            val newOrderId = StableIds.entity("offer-approval-order", sourceOrderId, createdAt)
            val externalOrderId = "OFFER-${System.currentTimeMillis()}"
            val sourceTitle = cursor.getStringByName("title")
            val sourceDescription = cursor.getStringByName("description")
            val title = buildString {
                append("Akceptacja oferty")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: wy\u015blij ofert\u0119]")
            }
            val waitingInfo = when {
                waitingFor.isBlank() -> "Czekamy na akceptacj\u0119 oferty"
                else -> "Czekamy na akceptacj\u0119: $waitingFor"
            }
            val description = buildString {
                append("\u0179r\u00f3d\u0142o automatyczne: wy\u015blij ofert\u0119.\n")
                append(
                    sourceDescription.ifBlank {
                        "Wymagane potwierdzenie oferty przez zarz\u0105dc\u0119 lub w\u0142a\u015bciciela."
                    }
                )

                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }
            val notesText = buildString {
                append("Utworzono etap: akceptacja oferty.")
                append("\n\u0179r\u00f3d\u0142o zlecenia: ")
                append(sourceOrderId)
                append("\nDecyzja: ")
                append(decidedByName.trim().ifBlank { "Administrator" })
                if (decidedByRole.trim().isNotBlank()) {
                    append(" (")
                    append(decidedByRole.trim())
                    append(")")
                }
            }

            val values = ContentValues().apply {
                put("order_id", newOrderId)
                put("external_order_id", externalOrderId)
                put("record_state", "LOCAL")
                // Blank copied references become NULL rather than empty text.
                put("building_id", cursor.getStringByName("building_id").ifBlank { null })
                put("address_snapshot", cursor.getStringByName("address_snapshot"))
                put("street", cursor.getStringByName("street"))
                put("building_number", cursor.getStringByName("building_number"))
                put("local_number", cursor.getStringByName("local_number"))
                put("manager_id", cursor.getStringByName("manager_id").ifBlank { null })
                put("manager_name", cursor.getStringByName("manager_name"))
                put("reported_by_user_id", cursor.getStringByName("reported_by_user_id").ifBlank { null })
                put("reported_by_name", cursor.getStringByName("reported_by_name"))
                put("created_by_user_id", decidedByUserId)
                put("ownership_scope", cursor.getStringByName("ownership_scope"))
                put("title", title)
                put("description", description)
                put("findings", "")
                put("place_details", cursor.getStringByName("place_details"))
                put("contact_phone", cursor.getStringByName("contact_phone"))
                put("building_type", cursor.getStringByName("building_type"))
                put("order_category", "AKCEPTACJA_OFERTY")
                put("priority", cursor.getStringByName("priority"))
                // The new order waits in DO_SPRAWDZENIA with requires_review and to_verify_flag
                // set to 1, so getOpenOrders does not list it.
                put("current_status_code", OrderStatus.DO_SPRAWDZENIA.databaseValue)
                put("raw_status", "DO AKCEPTACJI OFERTY")
                put("source_type", "MANUAL_APP")
                put("order_type", "WYNIKOWE")
                put("parent_order_id", sourceOrderId)
                // force_invoice is derived from the copied settlement type: 1 for PRYWATNIE or
                // FIRMA, otherwise 0.
                put("force_invoice", if (requiresInvoice(Order("", "", "", normalizeSettlementType(cursor.getStringByName("settlement_type")), false, ""))) 1 else 0)
                put("source_sheet", "ADMIN_NEXT_STEP")
                put("planned_start_at", "")
                put("planned_end_at", "")
                put("actual_start_at", "")
                put("actual_end_at", "")
                put("running_time_text", "")
                put("rides_text", "")
                put("planned_time_text", "")
                put("final_time_text", "")
                put("working_material_text", "")
                put("planned_material_text", "")
                put("actual_material_text", "")
                put("actual_work_text", "")
                put("notes_text", notesText)
                put("reminder_text", waitingInfo)
                put("settlement_type", cursor.getStringByName("settlement_type"))
                put("net_price_text", cursor.getStringByName("net_price_text"))
                put("planned_net_price_text", cursor.getStringByName("planned_net_price_text"))
                put("planned_cost", cursor.getStringByName("planned_cost").toDoubleOrNull() ?: 0.0)
                put("actual_cost", 0.0)
                put("settlement_status", cursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 1)
                put("conflict_flag", 0)
                put("to_verify_flag", 1)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }
            db.insertWithOnConflict(
                "orders",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
            saveOrderNote(
                db,
                newOrderId,
                decidedByUserId,
                decidedByRole.trim().ifBlank { "ADMIN" },
                "Nowa pozycja do akceptacji oferty utworzona po decyzji administratora.",
                createdAt
            )
        }
    }

    // Copies the source order into a new local follow-up order (status NOWE) and adds a note to it.
    private fun createContinuationFollowUpOrder(
        db: android.database.sqlite.SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        followUpKey: String,
        note: String,
        createdAt: String,
        priority: String,
        scheduledAt: String,
        localNumberOverride: String,
    ) {
        val columns = arrayOf(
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
            "place_details",
            "contact_phone",
            "building_type",
            "settlement_type",
            "actual_work_text",
            "notes_text",
            "reminder_text",
        )
        // A missing source returns without writing anything.
        db.query("orders", columns, "order_id = ?", arrayOf(sourceOrderId), null, null, null, "1").use { cursor ->
            if (!cursor.moveToFirst()) return
            val isObservation = followUpKey == "obserwacja"
            // The follow-up key is part of the id, so an observation and further work created at
            // the same time get different ids.
            val followUpOrderId = StableIds.entity("continuation-order", sourceOrderId, followUpKey, createdAt)
            val followUpExternalOrderId = if (isObservation) {
                "OBS-${System.currentTimeMillis()}"
            } else {
                "WORK-${System.currentTimeMillis()}"
            }
            val sourceTitle = cursor.getStringByName("title")
            val sourceDescription = cursor.getStringByName("description")
            val sourceActualWork = cursor.getStringByName("actual_work_text")
            val sourceNotes = cursor.getStringByName("notes_text")
            val sourceReminder = cursor.getStringByName("reminder_text")
            val title = buildString {
                if (isObservation) append("Obserwacja") else append("Dalsze prace")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: ")
                append(if (isObservation) "obserwacja" else "dalsze prace")
                append("]")
            }
            val description = buildString {
                append("Źródło automatyczne: ")
                append(if (isObservation) "obserwacja" else "dalsze prace")
                append(".\n")
                append(
                    sourceDescription.ifBlank {
                        if (isObservation) {
                            "Kontynuacja w trybie obserwacji po zamknięciu poprzedniego etapu."
                        } else {
                            "Kontynuacja prac po zamknięciu poprzedniego etapu."
                        }
                    },
                )
                if (sourceActualWork.isNotBlank()) {
                    append("\nPoprzednio wykonano: ")
                    append(sourceActualWork)
                }
                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }
            val sourceNotesText = buildString {
                append("Utworzono etap: ")
                append(if (isObservation) "obserwacja" else "dalsze prace")
                append(".\nŹródło zlecenia: ")
                append(sourceOrderId)
                append("\nDecyzja: ")
                append(decidedByName.trim().ifBlank { "Administrator" })
                if (decidedByRole.trim().isNotBlank()) {
                    append(" (")
                    append(decidedByRole.trim())
                    append(")")
                }
                if (sourceNotes.isNotBlank()) {
                    append("\nPoprzednie uwagi: ")
                    append(sourceNotes)
                }
            }
            // The reminder prefers the admin's comment, then the source's reminder, then the
            // follow-up kind.
            val reminderText = when {
                note.isNotBlank() -> note
                sourceReminder.isNotBlank() -> sourceReminder
                isObservation -> "Obserwacja"
                else -> "Dalsze prace"
            }
            // A local number from the admin form replaces the copied one only when it is
            // non-blank.
            val targetLocalNumber = localNumberOverride.ifBlank { cursor.getStringByName("local_number") }
            ContentValues().apply {
                put("order_id", followUpOrderId)
                put("external_order_id", followUpExternalOrderId)
                put("record_state", "LOCAL")
                put("building_id", cursor.getStringByName("building_id").ifBlank { null })
                put("address_snapshot", cursor.getStringByName("address_snapshot"))
                put("street", cursor.getStringByName("street"))
                put("building_number", cursor.getStringByName("building_number"))
                put("local_number", targetLocalNumber)
                put("manager_id", cursor.getStringByName("manager_id").ifBlank { null })
                put("manager_name", cursor.getStringByName("manager_name"))
                put("reported_by_user_id", cursor.getStringByName("reported_by_user_id").ifBlank { null })
                put("reported_by_name", cursor.getStringByName("reported_by_name"))
                put("created_by_user_id", decidedByUserId)
                put("ownership_scope", cursor.getStringByName("ownership_scope"))
                put("title", title)
                put("description", description)
                put("findings", "")
                put("place_details", cursor.getStringByName("place_details"))
                put("contact_phone", cursor.getStringByName("contact_phone"))
                put("building_type", cursor.getStringByName("building_type"))
                put("order_category", if (isObservation) "OBSERWACJA" else "DALSZE_PRACE")
                // The priority comes from the caller, already lowered one level for an
                // observation.
                put("priority", priority)
                // Status NOWE, so the follow-up appears in getOpenOrders.
                put("current_status_code", OrderStatus.NOWE.databaseValue)
                put("raw_status", if (isObservation) "OBSERWACJA" else "DALSZE PRACE")
                put("source_type", "MANUAL_APP")
                put("order_type", "WYNIKOWE")
                put("parent_order_id", sourceOrderId)
                put("force_invoice", 0)
                put("source_sheet", "ADMIN_NEXT_STEP")
                put("planned_start_at", scheduledAt)
                put("planned_end_at", "")
                put("actual_start_at", "")
                put("actual_end_at", "")
                put("running_time_text", "")
                put("rides_text", "")
                put("planned_time_text", "")
                put("final_time_text", "")
                put("working_material_text", "")
                put("planned_material_text", "")
                put("actual_material_text", "")
                put("actual_work_text", "")
                put("notes_text", sourceNotesText)
                put("reminder_text", reminderText)
                put("settlement_type", cursor.getStringByName("settlement_type"))
                put("net_price_text", "")
                put("planned_net_price_text", "")
                put("planned_cost", 0.0)
                put("actual_cost", 0.0)
                put("settlement_status", cursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 0)
                put("conflict_flag", 0)
                put("to_verify_flag", 0)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }.also { values ->
                db.insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            saveOrderNote(
                db = db,
                orderId = followUpOrderId,
                authorUserId = decidedByUserId,
                submittedRole = decidedByRole.trim().ifBlank { "ADMIN" },
                content = "Nowe zlecenie utworzone po zamknięciu etapu: ${if (isObservation) "obserwacja" else "dalsze prace"}",
                createdAt = createdAt,
            )
        }
    }

    /**
     * Creates a follow-up order for contacting the tenant, copying the location and contact data
     * of the source order. Does nothing when the source order does not exist.
     */
    private fun createContactTenantFollowUpOrder(
        db: SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        note: String,
        localNumber: String,
        contactPhone: String,
        detailScope: String,
        createdAt: String
    ) {
        db.query(
            "orders",
            arrayOf(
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
                "place_details",
                "building_type",
                "settlement_type",
                "priority"
            ),
            "order_id = ?",
            arrayOf(sourceOrderId),
            null,
            null,
            null,
            "1"
        ).use { sourceCursor ->
            if (!sourceCursor.moveToFirst()) return
            // The id is built from source id and timestamp. Unlike the offer and continuation
            // follow-ups, no order_notes row is added for this one.
            val newOrderId = StableIds.entity("contact-tenant-order", sourceOrderId, createdAt)
            val sourceTitle = sourceCursor.getStringByName("title")
            val newTitle = buildString {
                append("Kontakt z lokatorem")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: skontaktować się z lokatorem]")
            }
            val newDescription = buildString {
                append("Źródło automatyczne: skontaktować się z lokatorem.\n")
                append(detailScope.ifBlank { "Skontaktować się z lokatorem w sprawie kontynuacji zgłoszenia." })
                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }
            db.insertWithOnConflict("orders", null, ContentValues().apply {
                put("order_id", newOrderId)
                put("external_order_id", "TENANT-${System.currentTimeMillis()}")
                put("record_state", "LOCAL")
                put("building_id", sourceCursor.getStringByName("building_id").takeIf { it.isNotBlank() })
                put("address_snapshot", sourceCursor.getStringByName("address_snapshot"))
                put("street", sourceCursor.getStringByName("street"))
                put("building_number", sourceCursor.getStringByName("building_number"))
                put("local_number", localNumber.ifBlank { sourceCursor.getStringByName("local_number") })
                put("manager_id", sourceCursor.getStringByName("manager_id").takeIf { it.isNotBlank() })
                put("manager_name", sourceCursor.getStringByName("manager_name"))
                put("reported_by_user_id", sourceCursor.getStringByName("reported_by_user_id").takeIf { it.isNotBlank() })
                put("reported_by_name", sourceCursor.getStringByName("reported_by_name"))
                put("created_by_user_id", decidedByUserId)
                put("ownership_scope", sourceCursor.getStringByName("ownership_scope"))
                put("title", newTitle)
                put("description", newDescription)
                put("findings", "")
                put("place_details", sourceCursor.getStringByName("place_details"))
                // The phone from the admin form replaces the source's phone; saveAdminNextStep has
                // already normalized it.
                put("contact_phone", contactPhone)
                put("building_type", sourceCursor.getStringByName("building_type"))
                put("order_category", "KONTAKT_Z_LOKATOREM")
                put("priority", sourceCursor.getStringByName("priority"))
                put("current_status_code", OrderStatus.NOWE.databaseValue)
                put("raw_status", "KONTAKT Z LOKATOREM")
                put("source_type", "MANUAL_APP")
                put("order_type", "WYNIKOWE")
                put("parent_order_id", sourceOrderId)
                put("force_invoice", 0)
                put("source_sheet", "ADMIN_NEXT_STEP")
                put("planned_start_at", "")
                put("planned_end_at", "")
                put("actual_start_at", "")
                put("actual_end_at", "")
                put("running_time_text", "")
                put("rides_text", "")
                put("planned_time_text", "")
                put("final_time_text", "")
                put("working_material_text", "")
                put("planned_material_text", "")
                put("actual_material_text", "")
                put("actual_work_text", "")
                put(
                    "notes_text",
                    buildString {
                        append("Utworzono etap kontaktu z lokatorem.")
                        append("\nŹródło zlecenia: $sourceOrderId")
                        append("\nDecyzja: ${decidedByName.trim().ifBlank { "Administrator" }}")
                        append(if (decidedByRole.trim().isBlank()) "" else " (${decidedByRole.trim()})")
                    }
                )
                put("reminder_text", "Skontaktować się z lokatorem")
                put("settlement_type", sourceCursor.getStringByName("settlement_type"))
                put("net_price_text", "")
                put("planned_net_price_text", "")
                put("planned_cost", 0.0)
                put("actual_cost", 0.0)
                put("settlement_status", sourceCursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 0)
                put("conflict_flag", 0)
                put("to_verify_flag", 0)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    // Copies the source order's data into a new follow-up order that waits for approval.
    private fun createWaitingApprovalFollowUpOrder(
        db: SQLiteDatabase,
        sourceOrderId: String,
        decidedByUserId: String,
        decidedByName: String,
        decidedByRole: String,
        waitingFor: String,
        detailScope: String,
        plannedPrice: String,
        note: String,
        createdAt: String,
    ) {
        // The cursor is closed in the finally block, which also runs on the early return for a
        // missing source.
        val sourceCursor = db.query(
            "orders",
            arrayOf(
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
                "place_details",
                "contact_phone",
                "building_type",
                "settlement_type",
                "priority",
            ),
            "order_id = ?",
            arrayOf(sourceOrderId),
            null,
            null,
            null,
            "1",
        )

        try {
            if (!sourceCursor.moveToFirst()) {
                return
            }

            // The id is built from source id and timestamp; status NOWE makes the follow-up
            // visible in getOpenOrders.
            val followUpOrderId = StableIds.entity("approval-order", sourceOrderId, createdAt)
            val sourceTitle = sourceCursor.getStringByName("title")
            val followUpTitle = buildString {
                append("Czekamy na akceptację")
                if (sourceTitle.isNotBlank()) {
                    append(": ")
                    append(sourceTitle)
                }
                append(" [z: czekamy na akceptację]")
            }
            val followUpDescription = buildString {
                append("Źródło automatyczne: czekamy na akceptację.\n")
                append(detailScope)
                if (plannedPrice.isNotBlank()) {
                    append("\nCena: ")
                    append(plannedPrice)
                }
                if (note.isNotBlank()) {
                    append("\nKomentarz administratora: ")
                    append(note)
                }
            }

            val values = ContentValues().apply {
                put("order_id", followUpOrderId)
                put("external_order_id", "APPROVAL-${System.currentTimeMillis()}")
                put("record_state", "LOCAL")
                put("building_id", sourceCursor.getStringByName("building_id").ifBlank { null })
                put("address_snapshot", sourceCursor.getStringByName("address_snapshot"))
                put("street", sourceCursor.getStringByName("street"))
                put("building_number", sourceCursor.getStringByName("building_number"))
                put("local_number", sourceCursor.getStringByName("local_number"))
                put("manager_id", sourceCursor.getStringByName("manager_id").ifBlank { null })
                put("manager_name", sourceCursor.getStringByName("manager_name"))
                put("reported_by_user_id", sourceCursor.getStringByName("reported_by_user_id").ifBlank { null })
                put("reported_by_name", sourceCursor.getStringByName("reported_by_name"))
                put("created_by_user_id", decidedByUserId)
                put("ownership_scope", sourceCursor.getStringByName("ownership_scope"))
                put("title", followUpTitle)
                put("description", followUpDescription)
                put("findings", "")
                put("place_details", sourceCursor.getStringByName("place_details"))
                put("contact_phone", sourceCursor.getStringByName("contact_phone"))
                put("building_type", sourceCursor.getStringByName("building_type"))
                put("order_category", Companion.ORDER_CATEGORY_APPROVAL)
                put("priority", sourceCursor.getStringByName("priority"))
                put("current_status_code", OrderStatus.NOWE.databaseValue)
                put("raw_status", "CZEKAMY NA AKCEPTACJ?")
                put("source_type", "MANUAL_APP")
                put("order_type", Companion.ORDER_TYPE_FOLLOW_UP)
                put("parent_order_id", sourceOrderId)
                put("force_invoice", 0)
                put("source_sheet", "ADMIN_NEXT_STEP")
                put("planned_start_at", "")
                put("planned_end_at", "")
                put("actual_start_at", "")
                put("actual_end_at", "")
                put("running_time_text", "")
                put("rides_text", "")
                put("planned_time_text", "")
                put("final_time_text", "")
                put("working_material_text", "")
                put("planned_material_text", "")
                put("actual_material_text", "")
                put("actual_work_text", "")
                put(
                    "notes_text",
                    buildString {
                        append("Utworzono etap oczekiwania na akceptację.\n")
                        append("Źródło zlecenia: ")
                        append(sourceOrderId)
                        append("\nDecyzja: ")
                        append(decidedByName.trim().ifBlank { "Administrator" })
                        if (decidedByRole.isNotBlank()) {
                            append(" (")
                            append(decidedByRole.trim())
                            append(")")
                        }
                    },
                )
                put(
                    "reminder_text",
                    if (waitingFor.isBlank()) {
                        "Czekamy na akceptację"
                    } else {
                        "Czekamy na akceptację: $waitingFor"
                    },
                )
                put("settlement_type", sourceCursor.getStringByName("settlement_type"))
                put("net_price_text", "")
                put("planned_net_price_text", plannedPrice)
                // The price text is kept as typed and also parsed into planned_cost: "2 500" gives
                // 2500.0.
                put("planned_cost", parseMoney(plannedPrice))
                put("actual_cost", 0.0)
                put("settlement_status", sourceCursor.getStringByName("settlement_type"))
                put("invoice_status", "")
                put("requires_review", 0)
                put("conflict_flag", 0)
                put("to_verify_flag", 0)
                put("created_at", createdAt)
                put("updated_at", createdAt)
                put("closed_at", "")
            }
            db.insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } finally {
            sourceCursor.close()
        }
    }

    fun saveTechnicianWork(
        payload: TechnicianNotePayload,
        autoApprove: Boolean,
        bypassCloseValidation: Boolean,
    ) {
        withLocalDatabaseRecoveryLocked {
            Log.i("LocalDatabaseRepository", "Start zapisu operacyjnego dla orderId=${payload.orderId}")
            // The whole save sits inside the recovery wrapper, and the id is resolved inside it. A
            // missing order throws before the transaction starts.
            val resolvedOrderId = resolveStoredOrderId(payload.orderId)
                ?: throw IllegalStateException("Nie znaleziono zlecenia ${payload.orderId} w SQLite")
            val createdAt = Instant.now().toString()
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // The submitter becomes a user with the given role, TECHNICIAN when blank, and a
                // technician row with the same name.
                val userId = ensureOperationalUser(
                    db,
                    payload.submittedBy,
                    payload.submittedRole.ifBlank { "TECHNICIAN" },
                )
                val technicianId = ensureOperationalTechnician(db, userId, payload.submittedBy)
                // Only non-blank sections go into the note, separated by blank lines. The "Dane do
                // FV:" section is the one extractInvoiceDataFromNotes reads back later.
                val noteContent = buildOperationalNoteContent(
                    payload.findings,
                    payload.workDone,
                    payload.cashCollected,
                    payload.invoiceData,
                    payload.photosInfo,
                )
                val currentSnapshot = getOrderReviewSnapshot(db, resolvedOrderId)
                val existingNotes = getOrderNotesText(db, resolvedOrderId)
                val mergedNotes = mergeOrderNotes(existingNotes, noteContent)
                val existingActualWork = getOrderActualWorkText(db, resolvedOrderId)
                val mergedActualWork = mergeActualWork(existingActualWork, payload.workDone)
                // Snapshot as it will look after this save, used for the close validation
                val effectiveSnapshot = currentSnapshot.copy(
                    workDone = mergedActualWork.ifBlank { currentSnapshot.workDone },
                    workingTime = payload.workingTime.trim().ifBlank { currentSnapshot.workingTime },
                    material = payload.material.trim().ifBlank { currentSnapshot.material },
                    invoiceData = payload.invoiceData.trim().ifBlank { currentSnapshot.invoiceData },
                )
                // bypassCloseValidation lets an auto-approved save close the order without work,
                // time, material or invoice. Without autoApprove nothing is checked, because the
                // order only goes to review.
                if (autoApprove && !bypassCloseValidation) {
                    if (!canClose(effectiveSnapshot)) {
                        throw IllegalStateException("Brak wymaganych danych do zamknięcia: co zrobiono, czas, materiał")
                    }
                    if (requiresInvoice(effectiveSnapshot) && effectiveSnapshot.invoiceData.isBlank()) {
                        throw IllegalStateException("Brak faktury")
                    }
                }
                // Blank working time or material skips those rows, because the private savers
                // return null for blank text. The assignment is added whenever the technician id
                // exists.
                saveOrderNote(db, resolvedOrderId, userId, payload.submittedRole, noteContent, createdAt)
                saveOrderAssignment(db, resolvedOrderId, technicianId, userId, createdAt, createdAt)
                saveOrderTimeLog(db, resolvedOrderId, technicianId, payload.workingTime, 1, createdAt)
                saveOrderMaterial(db, resolvedOrderId, technicianId, payload.material, "", "", createdAt)
                // autoApprove closes the order; otherwise it waits in DO_SPRAWDZENIA with both
                // review flags set. closed_at and worker approval are stamped in both cases.
                val targetStatus = if (autoApprove) OrderStatus.ZAMKNIETE else OrderStatus.DO_SPRAWDZENIA
                val values = ContentValues().apply {
                    put("current_status_code", targetStatus.databaseValue)
                    put("raw_status", targetStatus.label)
                    put("requires_review", if (autoApprove) 0 else 1)
                    put("to_verify_flag", if (autoApprove) 0 else 1)
                    put("closed_at", createdAt)
                    put("workflow_status_code", "COMPLETED")
                    put("worker_approved", 1)
                    put("worker_approved_by", payload.submittedBy.trim())
                    put("worker_approved_at", createdAt)
                    put("actual_work_text", mergedActualWork)
                    // An empty payload time or material keeps the snapshot value, which may itself
                    // come from the logs or the review cache.
                    put("running_time_text", payload.workingTime.trim().ifBlank { currentSnapshot.workingTime })
                    put("working_material_text", payload.material.trim().ifBlank { currentSnapshot.material })
                    put("notes_text", mergedNotes)
                    put("updated_at", createdAt)
                }
                db.update("orders", values, "order_id = ?", arrayOf(resolvedOrderId))
                db.setTransactionSuccessful()
                Log.i("LocalDatabaseRepository", "Sukces zapisu operacyjnego dla orderId=$resolvedOrderId")
            } catch (error: Throwable) {
                // Logged and rethrown. The finally block then ends the transaction without the
                // success mark, so every write of this save is rolled back.
                Log.e("LocalDatabaseRepository", "B??d zapisu operacyjnego dla orderId=$resolvedOrderId", error)
                throw error
            } finally {
                db.endTransaction()
            }
        }
    }

    private fun isCoreDataEmpty(): Boolean {
        val db = helper.readableDatabase
        // One query adds both row counts. An empty result set also counts as empty.
        return db.rawQuery(
            "SELECT (SELECT COUNT(1) FROM buildings) + (SELECT COUNT(1) FROM orders)",
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                true
            } else {
                cursor.getInt(0) == 0
            }
        }
    }

    private fun resolveStoredOrderId(orderId: String): String? {
        val db = helper.readableDatabase
        // Matches the external or the internal id and returns the internal order_id, or null when
        // nothing matches. With more than one match and no ORDER BY, SQLite returns whichever row
        // it reaches first.
        return db.query(
            "orders",
            arrayOf("order_id"),
            "external_order_id = ? OR order_id = ?",
            arrayOf(orderId, orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0) ?: ""
            } else {
                null
            }
        }
    }

    /**
     * The overloads without a db argument open the writable database themselves and write outside
     * any transaction.
     */
    private fun ensureOperationalUser(fullName: String, roleCode: String): String {
        val db = helper.writableDatabase
        return ensureOperationalUser(db, fullName, roleCode)
    }

    private fun ensureOperationalUser(db: SQLiteDatabase, fullName: String, roleCode: String): String {
        // The id is built from name and role, and login equals the id. Every call replaces the
        // user row, resetting email, phone and timestamps to empty and the status to active.
        val userId = StableIds.entity("user", fullName, roleCode)
        val values = ContentValues().apply {
            put("user_id", userId)
            put("login", userId)
            put("full_name", fullName.ifBlank { "Nieustalony użytkownik" })
            put("email", "")
            put("phone", "")
            put("role_code", roleCode.ifBlank { "TECHNICIAN" })
            put("active_status", 1)
            put("created_at", "")
            put("updated_at", "")
        }
        db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return userId
    }

    private fun ensureOperationalTechnician(userId: String, fullName: String): String? {
        val db = helper.writableDatabase
        return ensureOperationalTechnician(db, userId, fullName)
    }

    private fun ensureOperationalTechnician(db: SQLiteDatabase, userId: String, fullName: String): String? {
        // A blank name returns null and writes nothing. The technician id depends only on the
        // name, so one person saved under two roles has two users but one technician row, which
        // points at whichever user was written last.
        if (fullName.isBlank()) {
            return null
        }
        val technicianId = StableIds.entity("technician", fullName)
        val values = ContentValues().apply {
            put("technician_id", technicianId)
            put("user_id", userId)
            put("short_name", fullName)
            put("specialization", "")
            put("active_status", 1)
            put("default_hour_rate", 0.0)
            put("notes", "")
        }
        db.insertWithOnConflict("technicians", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return technicianId
    }

    private fun buildOperationalNoteContent(
        findings: String,
        workDone: String,
        cashCollected: String,
        invoiceData: String,
        photosInfo: String,
    ): String {
        // Example: findings "Kran" and invoice "NIP 123" give "Ustalenia:\nKran\n\nDane do
        // FV:\nNIP 123".
        val sections = mutableListOf<String>()
        val findingsText = findings.trim()
        val workDoneText = workDone.trim()
        val cashCollectedText = cashCollected.trim()
        val invoiceText = invoiceData.trim()
        val photosText = photosInfo.trim()
        if (findingsText.isNotBlank()) {
            sections.add("Ustalenia:\n$findingsText")
        }
        if (workDoneText.isNotBlank()) {
            sections.add("Co zrobiono:\n$workDoneText")
        }
        if (cashCollectedText.isNotBlank()) {
            sections.add("Pobrano gotówkę: $cashCollectedText")
        }
        if (invoiceText.isNotBlank()) {
            sections.add("Dane do FV:\n$invoiceText")
        }
        if (photosText.isNotBlank()) {
            sections.add("Zdjęcia / pliki:\n$photosText")
        }
        return sections.joinToString("\n\n").trim()
    }

    private fun getOrderNotesText(db: SQLiteDatabase, orderId: String): String {
        // An empty string is returned for a missing order or a NULL column.
        return db.query(
            "orders",
            arrayOf("notes_text"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0) ?: ""
            } else {
                ""
            }
        }
    }

    private fun getOrderActualWorkText(db: SQLiteDatabase, orderId: String): String {
        // An empty string is returned for a missing order or a NULL column; mergeActualWork then
        // treats the stored work as blank.
        return db.query(
            "orders",
            arrayOf("actual_work_text"),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0) ?: ""
            } else {
                ""
            }
        }
    }

    private fun getOrderReviewSnapshot(db: SQLiteDatabase, orderId: String): Order {
        // The three helper queries run before the order query, so a missing order throws only
        // after they have run.
        val latestTimeLog = getLatestOrderTimeLogText(db, orderId)
        val latestMaterial = getLatestOrderMaterialText(db, orderId)
        val latestReviewSnapshot = getLatestPendingReviewSnapshot(db, orderId)
        return db.query(
            "orders",
            arrayOf(
                "actual_work_text",
                "running_time_text",
                "final_time_text",
                "working_material_text",
                "actual_material_text",
                "planned_material_text",
                "settlement_type",
                "force_invoice",
                "notes_text",
            ),
            "order_id = ?",
            arrayOf(orderId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                throw IllegalStateException("Nie znaleziono zlecenia $orderId")
            }
            // workDone falls back to the newest review cache row when the order column is blank.
            val workDone = (cursor.getString(0) ?: "").ifBlank { latestReviewSnapshot?.workDone ?: "" }
            val runningTime = cursor.getString(1) ?: ""
            val finalTime = cursor.getString(2) ?: ""
            val workingMaterial = cursor.getString(3) ?: ""
            val actualMaterial = cursor.getString(4) ?: ""
            val plannedMaterial = cursor.getString(5) ?: ""
            val settlementType = normalizeSettlementType(cursor.getString(6) ?: "")
            val forceInvoice = cursor.getInt(7) == 1
            val notesText = cursor.getString(8) ?: ""
            // Example: notes "Ustalenia:\nX\n\nDane do FV:\nFirma A" give "Firma A". Without the
            // marker, the review cache's invoice data is used.
            val invoiceData = extractInvoiceDataFromNotes(notesText)
                .ifBlank { latestReviewSnapshot?.invoiceData ?: "" }
            // Fall back from the order columns to the latest logs and then to the pending review payload
            val workingTime = runningTime.ifBlank {
                finalTime.ifBlank {
                    latestTimeLog.ifBlank { latestReviewSnapshot?.workingTime ?: "" }
                }
            }
            val material = workingMaterial.ifBlank {
                actualMaterial.ifBlank {
                    plannedMaterial.ifBlank {
                        latestMaterial.ifBlank { latestReviewSnapshot?.material ?: "" }
                    }
                }
            }
            Order(workDone, workingTime, material, settlementType, forceInvoice, invoiceData)
        }
    }

    private fun getLatestOrderTimeLogText(db: SQLiteDatabase, orderId: String): String {
        // Newest row by created_at text. Empty when the order has no time log.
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
        // Newest material name by created_at text. Empty when the order has no material rows.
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

    /**
     * The four fields the close checks can take from the newest review item.
     */
    private data class PendingReviewSnapshot(
        val workDone: String,
        val workingTime: String,
        val material: String,
        val invoiceData: String
    )

    // Odtwarzamy ostatnie pola review cache dla zlecenia.
    private fun getLatestPendingReviewSnapshot(db: SQLiteDatabase, orderId: String): PendingReviewSnapshot? {
        /**
         * Newest review cache row for the order by saved_at, or null when there is none.
         */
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
        // Everything after the first marker up to the end of the notes is returned, including any
        // later sections such as photos.
        val markerIndex = notes.indexOf(marker)
        if (markerIndex < 0) return ""
        return notes.substring(markerIndex + marker.length).trim()
    }

    private fun getOrderPriority(db: SQLiteDatabase, orderId: String): String {
        // An empty string is returned when the order is missing.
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

    private fun getOrderReopenCount(db: SQLiteDatabase, orderId: String): Int {
        // Returns 0 when the order is missing.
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
        // Example: "AWARYJNY " normalizes to awaryjny and becomes pilny; pilny, normalny and any
        // unknown value all become normalny.
        return if (normalizeManualPriority(rawPriority) == "awaryjny") "pilny" else "normalny"
    }

    // Nie nadpisujemy pełnej historii ustaleń jedną ostatnią wartością.
    private fun mergeOrderNotes(existing: String, incoming: String): String {
        val base = existing.trim()
        val extra = incoming.trim()
        if (extra.isBlank()) return base
        if (base.isBlank()) return extra
        // The containment check makes the merge idempotent: "A" merged with "B" gives "A\n\nB",
        // and merging "B" into that again keeps "A\n\nB". A short incoming text found anywhere
        // inside the earlier notes is also dropped.
        if (base.contains(extra)) return base
        return "$base\n\n$extra"
    }

    private fun mergeActualWork(existing: String, incoming: String): String {
        val base = existing.trim()
        val extra = incoming.trim()
        if (extra.isBlank()) return base
        if (base.isBlank()) return extra
        // Only an exact repeat, ignoring case, is dropped: "Wymiana" then "wymiana" stays
        // "Wymiana", while "Wymiana" then "Test" becomes "Wymiana\nTest", joined by one newline
        // rather than the blank line used for notes.
        if (base.equals(extra, ignoreCase = true)) return base
        return "$base\n$extra"
    }

    private fun importFromRemoteLocked(backendRepository: BackendRepository) {
        // The caller holds syncMutex. Pending actions are sent first and their failures ignored,
        // so local changes reach the server before its lists are read. All four lists are fetched
        // before the transaction, so a network error leaves the cache untouched and only updates
        // the status flow.
        syncStatusState.value = syncStatusState.value.copy(isSyncing = true, lastError = null)
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        try {
            val openOrders = backendRepository.getOpenOrders()
            val completedOrders = limitCompletedOrdersForLocalCache(backendRepository.getCompletedOrders())
            val reviewItems = backendRepository.getReviewItems()
        
            val registryBuildings = loadAuthoritativeBuildingsForLocalCache(
                backendRepository = backendRepository,
                openOrders = openOrders,
                completedOrders = completedOrders
            )
        
            // Cleared before the transaction; upsertBuildings refills it inside.
            buildingIdMap.clear()

            val writableDb = helper.writableDatabase
            writableDb.beginTransaction()
            try {
                // Assignments are copied before anything is deleted, because clearSnapshotTables
                // removes the assignment rows of imported orders. The copies are written back at
                // the end of replaceImportedSnapshot.
                val technicianAssignmentSnapshots = snapshotTechnicianAssignments(writableDb)
                // Runs at most once every 15 minutes, inside the same transaction as the replace,
                // so a failed import also undoes the clear's database changes.
                maybeClearVolatileOrderCache(writableDb)
                replaceImportedSnapshot(
                    db = writableDb,
                    buildings = registryBuildings,
                    openOrders = openOrders,
                    completedOrders = completedOrders,
                    reviewItems = reviewItems,
                    assignmentSnapshots = technicianAssignmentSnapshots
                )
                writableDb.setTransactionSuccessful()
                // Set after setTransactionSuccessful but before endTransaction commits. This value
                // starts the two-second cooldown for every instance.
                lastSuccessfulSyncElapsedRealtime = SystemClock.elapsedRealtime()
                syncStatusState.value = SyncStatus(
                    isSyncing = false,
                    lastSuccessfulSyncAtMillis = System.currentTimeMillis(),
                    lastError = null
                )
                Log.i("LocalDatabaseRepository", "Import zakonczony - building_id spojne z tabela buildings")
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            // The previous lastSuccessfulSyncAtMillis is kept. Only the refresh flag and error text
            // change before the error is rethrown to the caller.
            syncStatusState.value = syncStatusState.value.copy(
                isSyncing = false,
                lastError = error.message ?: "Nie udalo sie zsynchronizowac danych"
            )
            throw error
        }
    }

    private fun importOpenOrdersFromRemoteLocked(backendRepository: BackendRepository) {
        // Same flow as the full import, but only open orders are fetched, and buildings are added
        // only where missing.
        syncStatusState.value = syncStatusState.value.copy(isSyncing = true, lastError = null)
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        try {
            val openOrders = backendRepository.getOpenOrders()

            buildingIdMap.clear()

            val writableDb = helper.writableDatabase
            writableDb.beginTransaction()
            try {
                // Assignments of the replaced orders are kept as the full import keeps them.
                val technicianAssignmentSnapshots = snapshotTechnicianAssignments(writableDb)
                maybeClearVolatileOrderCache(writableDb)
                replaceImportedOpenOrdersSnapshot(
                    db = writableDb,
                    openOrders = openOrders
                )
                // Restored after the upsert; assignments of orders that are no longer present are
                // dropped.
                restoreTechnicianAssignments(writableDb, technicianAssignmentSnapshots)
                writableDb.setTransactionSuccessful()
                lastSuccessfulSyncElapsedRealtime = SystemClock.elapsedRealtime()
                syncStatusState.value = SyncStatus(
                    isSyncing = false,
                    lastSuccessfulSyncAtMillis = System.currentTimeMillis(),
                    lastError = null
                )
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            syncStatusState.value = syncStatusState.value.copy(
                isSyncing = false,
                lastError = error.message ?: "Nie udalo sie odswiezyc zlecen otwartych"
            )
            throw error
        }
    }

    private fun importCompletedOrdersFromRemoteLocked(backendRepository: BackendRepository) {
        // Here no assignment snapshot is taken. Clearing the imported completed orders deletes
        // their assignment rows, and they are not restored.
        syncStatusState.value = syncStatusState.value.copy(isSyncing = true, lastError = null)
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        try {
            val completedOrders = limitCompletedOrdersForLocalCache(backendRepository.getCompletedOrders())

            buildingIdMap.clear()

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
                    isSyncing = false,
                    lastSuccessfulSyncAtMillis = System.currentTimeMillis(),
                    lastError = null
                )
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            syncStatusState.value = syncStatusState.value.copy(
                isSyncing = false,
                lastError = error.message ?: "Nie udalo sie odswiezyc zlecen wykonanych"
            )
            throw error
        }
    }

    /**
     * The completed orders are imported first, so the orders that the review items name are in
     * SQLite for a decision (applyReviewDecision) made from the review queue alone.
     */
    private fun importReviewItemsFromRemoteLocked(backendRepository: BackendRepository) {
        // If this first import throws, the review items are not fetched and the error propagates
        // from here.
        importCompletedOrdersFromRemoteLocked(backendRepository)
        syncStatusState.value = syncStatusState.value.copy(isSyncing = true, lastError = null)
        // The completed import has already sent pending actions. This pass finds only what is
        // still unconfirmed, such as actions that failed moments ago, and tries them again.
        runCatching { processPendingSyncActionsLocked(backendRepository) }
        try {
            val reviewItems = backendRepository.getReviewItems()

            val writableDb = helper.writableDatabase
            writableDb.beginTransaction()
            try {
                maybeClearVolatileOrderCache(writableDb)
                // Review items are replaced wholesale; file names in the hidden list are skipped.
                replaceImportedReviewItemsSnapshot(
                    db = writableDb,
                    reviewItems = reviewItems
                )
                writableDb.setTransactionSuccessful()
                lastSuccessfulSyncElapsedRealtime = SystemClock.elapsedRealtime()
                syncStatusState.value = SyncStatus(
                    isSyncing = false,
                    lastSuccessfulSyncAtMillis = System.currentTimeMillis(),
                    lastError = null
                )
            } finally {
                writableDb.endTransaction()
            }
        } catch (error: Throwable) {
            syncStatusState.value = syncStatusState.value.copy(
                isSyncing = false,
                lastError = error.message ?: "Nie udalo sie odswiezyc kolejki zatwierdzen"
            )
            throw error
        }
    }

    /**
     * Returns the list unchanged, so every completed order the server returns is cached.
     */
    private fun limitCompletedOrdersForLocalCache(completedOrders: List<CompletedOrderItem>): List<CompletedOrderItem> = completedOrders

    // Czyścimy lokalny cache zleceń co najwyżej raz na 15 minut.
    private fun maybeClearVolatileOrderCache(db: SQLiteDatabase) {
        // Uses wall-clock time, unlike the sync cooldown. Example: with the last clear at 12:00,
        // an import at 12:10 skips it and one at 12:16 clears. A stored 0 means never cleared, so
        // the first import clears.
        val now = System.currentTimeMillis()
        val lastClearAt = localPrefs.getLong("last_volatile_cache_clear_at", 0L)
        if (lastClearAt > 0L && now - lastClearAt < 15L * 60L * 1000L) return
        // What is cleared is up to the helper. The building map is emptied afterwards as well.
        helper.clearVolatileOrderCacheForServerTruth(db)
        localPrefs.edit()
            .putLong("last_volatile_cache_clear_at", now)
            .apply()
        buildingIdMap.clear()
        Log.i("LocalDatabaseRepository", "Wyczyszczono lokalny cache zlecen przed odbudowa z serwera")
    }

    private fun loadAuthoritativeBuildingsForLocalCache(
        backendRepository: BackendRepository,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ): List<BuildingItem> {
        // Backend buildings are primary; buildings inferred from order addresses only fill gaps
        // (see mergeBuildingsForLocalCache).
        val apiBuildings = backendRepository.getBuildings()
        return mergeBuildingsForLocalCache(
            primary = apiBuildings,
            fallback = buildOrderFallbackBuildingsForLocalCache(openOrders, completedOrders)
        )
    }

    private fun buildOrderFallbackBuildingsForLocalCache(
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ): List<BuildingItem> {
        val result = LinkedHashMap<String, BuildingItem>()
        // Open orders come first, then completed ones. Each order with a non-blank address yields
        // a building keyed by its id or a derived id, and a later order with the same key
        // overwrites the earlier entry.
        openOrders
            .forEach { order ->
                val address = order.address.ifBlank { return@forEach }
                // The local number comes from the address text only, since no place text is passed
                // here.
                val parts = parseAddressParts(address)
                registerFallbackBuilding(
                    result = result,
                    item = BuildingItem(
                        id = order.identifiers.buildingId,
                        manager = order.manager,
                        address = address,
                        lp = "", branch = "", customName = "", emergencyOperator = "", notes = "",
                        registry = BuildingRegistryData(
                            id = order.identifiers.buildingId,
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
                        lp = "", branch = "", customName = "", emergencyOperator = "", notes = "",
                        registry = BuildingRegistryData(
                            id = order.identifiers.buildingId,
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
        // A blank id is derived from address, manager name and building type, so orders at the
        // same address with different managers give two buildings.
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
                id = id
            )
        )
    }

    private fun mergeBuildingsForLocalCache(
        primary: List<BuildingItem>,
        fallback: List<BuildingItem>
    ): List<BuildingItem> {
        val result = LinkedHashMap<String, BuildingItem>()
        val coveredKeys = LinkedHashSet<String>()
        // Every primary item is registered. A fallback item is added only when its address|manager
        // key is non-blank and not yet covered. Example: an API building "Polna 12" with manager
        // m1 covers an order address "POLNA 12" for m1, since the key lower-cases both, but not
        // "Polna 12/4", whose address text differs.
        primary.forEach { item ->
            registerMergedBuilding(result, coveredKeys, item)
        }
        fallback.forEach { item ->
            val coverageKey = buildBuildingCoverageKey(
                address = item.address,
                managerId = item.registry.managerId,
                managerName = item.manager
            )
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
        // A blank manager id becomes the id derived from the manager name, or from NIEZNANY, both
        // in the stored registry and in the coverage key.
        val managerId = item.registry.managerId.ifBlank {
            StableIds.entity("manager", item.manager.ifBlank { "NIEZNANY" })
        }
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
        // Items with the same id replace earlier ones, so the later item wins.
        result[id] = item.copy(
            id = id,
            registry = item.registry.copy(
                id = id,
                managerId = managerId
            )
        )
        if (coverageKey.isNotBlank()) coveredKeys.add(coverageKey)
    }

    private fun normalizeScopeValue(value: String): String = value
        .trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")

    private fun replaceImportedSnapshot(
        db: SQLiteDatabase,
        buildings: List<BuildingItem>,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>,
        reviewItems: List<ReviewItem>,
        assignmentSnapshots: List<TechnicianAssignmentSnapshot>
    ) {
        // The order is required. Clearing comes first, buildings come before orders so
        // buildingIdMap can resolve each building_id, and assignments come last because
        // restoreTechnicianAssignments keeps only those whose order exists after the orders are
        // written.
        clearSnapshotTables(db)
        upsertStatuses(db)
        upsertBuildings(db, buildings)
        upsertOpenOrders(db, openOrders)
        upsertCompletedOrders(db, completedOrders)
        upsertReviewItems(db, reviewItems)
        restoreTechnicianAssignments(db, assignmentSnapshots)
    }

    private fun replaceImportedOpenOrdersSnapshot(
        db: SQLiteDatabase,
        openOrders: List<OpenOrderItem>
    ) {
        // Only imported open orders are cleared. Existing buildings are kept, and buildings are
        // added only where an order's address and manager are not yet covered.
        clearImportedOpenOrdersSnapshot(db)
        upsertStatuses(db)
        ensureOrderBuildingsPresent(db, openOrders, emptyList())
        upsertOpenOrders(db, openOrders)
    }

    private fun replaceImportedCompletedOrdersSnapshot(
        db: SQLiteDatabase,
        completedOrders: List<CompletedOrderItem>
    ) {
        // Only imported completed orders are cleared. Buildings are added only where missing.
        clearImportedCompletedOrdersSnapshot(db)
        upsertStatuses(db)
        ensureOrderBuildingsPresent(db, emptyList(), completedOrders)
        upsertCompletedOrders(db, completedOrders)
    }

    private fun replaceImportedReviewItemsSnapshot(
        db: SQLiteDatabase,
        reviewItems: List<ReviewItem>
    ) {
        // Every review row goes, local or not; the hidden list in preferences still filters the
        // new ones.
        db.delete("review_items_cache", null, null)
        upsertReviewItems(db, reviewItems)
    }

    private fun clearSnapshotTables(db: SQLiteDatabase) {
        // Keeps only the retained local scope in every listed table and empties the review cache.
        // Unlike clearSessionScopedData, it keeps the activity log. With an empty scope, every
        // listed table is emptied.
        val retainedLocalScope = collectRetainedLocalScope(db)
        db.delete("review_items_cache", null, null)
        deleteRowsOutsideOrderScope(db, "order_quotes", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "attachments", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_notes", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_materials", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_time_logs", retainedLocalScope.orderIds)
        deleteRowsOutsideOrderScope(db, "order_assignments", retainedLocalScope.orderIds)
        deleteOrdersOutsideRetainedScope(db, retainedLocalScope.orderIds)
        deleteRowsOutsideIdScope(
            db = db,
            table = "building_contacts",
            idColumn = "building_id",
            retainedIds = retainedLocalScope.buildingIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "technicians",
            idColumn = "technician_id",
            retainedIds = retainedLocalScope.technicianIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "users",
            idColumn = "user_id",
            retainedIds = retainedLocalScope.userIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "buildings",
            idColumn = "building_id",
            retainedIds = retainedLocalScope.buildingIds
        )
        deleteRowsOutsideIdScope(
            db = db,
            table = "managers",
            idColumn = "manager_id",
            retainedIds = retainedLocalScope.managerIds
        )
    }

    private fun clearImportedOpenOrdersSnapshot(db: SQLiteDatabase) {
        val importedOpenOrderIds = linkedSetOf<String>()
        // Collects the ids of imported (IMPORT_EXCEL) orders that are in neither ZAMKNIETE nor
        // DO_SPRAWDZENIA. Orders created in the app (MANUAL_APP) are not touched.
        db.query(
            "orders",
            arrayOf("order_id"),
            "source_type = ? AND current_status_code NOT IN (?, ?)",
            arrayOf(
                "IMPORT_EXCEL",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue
            ),
            null,
            null,
            null
        ).use { cursor: Cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getStringByName("order_id").trim()
                if (orderId.isNotBlank()) {
                    importedOpenOrderIds.add(orderId)
                }
            }
        }
        if (importedOpenOrderIds.isEmpty()) {
            return
        }

        // Child tables are cleared before the orders themselves.
        deleteRowsForIdScope(db, "order_quotes", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "attachments", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_notes", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_materials", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_time_logs", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "order_assignments", "order_id", importedOpenOrderIds)
        deleteRowsForIdScope(db, "orders", "order_id", importedOpenOrderIds)
    }

    private fun clearImportedCompletedOrdersSnapshot(db: SQLiteDatabase) {
        val importedCompletedOrderIds = linkedSetOf<String>()
        // Collects the ids of imported orders in ZAMKNIETE or DO_SPRAWDZENIA. Nothing happens when
        // there are none.
        db.query(
            "orders",
            arrayOf("order_id"),
            "source_type = ? AND current_status_code IN (?, ?)",
            arrayOf(
                "IMPORT_EXCEL",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue
            ),
            null,
            null,
            null
        ).use { cursor: Cursor ->
            while (cursor.moveToNext()) {
                val orderId = cursor.getStringByName("order_id").trim()
                if (orderId.isNotBlank()) {
                    importedCompletedOrderIds.add(orderId)
                }
            }
        }
        if (importedCompletedOrderIds.isEmpty()) {
            return
        }

        // Child tables are cleared before the orders themselves, and assignments of these orders
        // are not restored afterwards.
        deleteRowsForIdScope(db, "order_quotes", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "attachments", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_notes", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_materials", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_time_logs", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "order_assignments", "order_id", importedCompletedOrderIds)
        deleteRowsForIdScope(db, "orders", "order_id", importedCompletedOrderIds)
    }

    /**
     * Ids kept by the snapshot and session clears. An empty set makes the matching table be
     * emptied entirely.
     */
    private data class RetainedLocalScope(
        val orderIds: Set<String> = emptySet(),
        val buildingIds: Set<String> = emptySet(),
        val managerIds: Set<String> = emptySet(),
        val userIds: Set<String> = emptySet(),
        val technicianIds: Set<String> = emptySet()
    )

    // Collects the ids of local, manually created and still open non-imported orders,
    // together with the buildings, managers, users and technicians they reference.
    private fun collectRetainedLocalScope(db: SQLiteDatabase): RetainedLocalScope {
        val orderIds = linkedSetOf<String>()
        val buildingIds = linkedSetOf<String>()
        val managerIds = linkedSetOf<String>()
        val userIds = linkedSetOf<String>()
        val technicianIds = linkedSetOf<String>()

        /**
         * An order is kept when it is still LOCAL, was created in the app (MANUAL_APP), or is open
         * and did not come from the import. Its building, manager, reporter and creator ids are
         * kept with it.
         */
        db.rawQuery(
            """
SELECT
    order_id,
    building_id,
    manager_id,
    reported_by_user_id,
    created_by_user_id
FROM orders
WHERE record_state = ?
    OR source_type = ?
    OR (current_status_code NOT IN (?, ?) AND source_type != ?)
            """.trimIndent(),
            arrayOf(
                "LOCAL",
                "MANUAL_APP",
                OrderStatus.ZAMKNIETE.databaseValue,
                OrderStatus.DO_SPRAWDZENIA.databaseValue,
                "IMPORT_EXCEL"
            )
        ).use { cursor ->
            while (cursor.moveToNext()) {
                cursor.getStringByName("order_id").trim().takeIf(String::isNotBlank)?.let(orderIds::add)
                cursor.getStringByName("building_id").trim().takeIf(String::isNotBlank)?.let(buildingIds::add)
                cursor.getStringByName("manager_id").trim().takeIf(String::isNotBlank)?.let(managerIds::add)
                cursor.getStringByName("reported_by_user_id").trim().takeIf(String::isNotBlank)?.let(userIds::add)
                cursor.getStringByName("created_by_user_id").trim().takeIf(String::isNotBlank)?.let(userIds::add)
            }
        }

        /**
         * Technicians come from the assignments and time logs of kept orders. The users behind
         * those technicians are added afterwards, so kept technician rows keep their user rows.
         */
        if (orderIds.isNotEmpty()) {
            val orderArgs = orderIds.toTypedArray()
            // One placeholder per id: three kept orders give "IN (?,?,?)".
            val orderPlaceholders = orderIds.joinToString(",") { "?" }

            db.rawQuery(
                """
                SELECT DISTINCT technician_id
                FROM order_assignments
                WHERE order_id IN ($orderPlaceholders)
                """.trimIndent(),
                orderArgs
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getStringByName("technician_id").trim().takeIf(String::isNotBlank)
                        ?.let(technicianIds::add)
                }
            }

            db.rawQuery(
                """
                SELECT DISTINCT technician_id
                FROM order_time_logs
                WHERE order_id IN ($orderPlaceholders)
                """.trimIndent(),
                orderArgs
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getStringByName("technician_id").trim().takeIf(String::isNotBlank)
                        ?.let(technicianIds::add)
                }
            }
        }

        if (technicianIds.isNotEmpty()) {
            val technicianArgs = technicianIds.toTypedArray()
            val technicianPlaceholders = technicianIds.joinToString(",") { "?" }
            db.rawQuery(
                """
                SELECT DISTINCT user_id
                FROM technicians
                WHERE technician_id IN ($technicianPlaceholders)
                """.trimIndent(),
                technicianArgs
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getStringByName("user_id").trim().takeIf(String::isNotBlank)
                        ?.let(userIds::add)
                }
            }
        }

        return RetainedLocalScope(
            orderIds = orderIds,
            buildingIds = buildingIds,
            managerIds = managerIds,
            userIds = userIds,
            technicianIds = technicianIds
        )
    }

    private fun deleteOrdersOutsideRetainedScope(
        db: SQLiteDatabase,
        retainedOrderIds: Set<String>
    ) {
        deleteRowsOutsideIdScope(
            db = db,
            table = "orders",
            idColumn = "order_id",
            retainedIds = retainedOrderIds
        )
    }

    private fun deleteRowsOutsideOrderScope(
        db: SQLiteDatabase,
        table: String,
        retainedOrderIds: Set<String>
    ) {
        deleteRowsOutsideIdScope(
            db = db,
            table = table,
            idColumn = "order_id",
            retainedIds = retainedOrderIds
        )
    }

    private fun deleteRowsOutsideIdScope(
        db: SQLiteDatabase,
        table: String,
        idColumn: String,
        retainedIds: Set<String>
    ) {
        // An empty set empties the table. Otherwise rows whose id is not in the set are deleted. A
        // row whose id column is NULL survives, because NOT IN against NULL is not true in SQL;
        // contacts saved without a building id are an example. Retained {a, b} deletes with "NOT
        // IN (?,?)".
        if (retainedIds.isEmpty()) {
            db.delete(table, null, null)
            return
        }

        val placeholders = retainedIds.joinToString(",") { "?" }
        db.delete(
            table,
            "$idColumn NOT IN ($placeholders)",
            retainedIds.toTypedArray()
        )
    }

    private fun deleteRowsForIdScope(
        db: SQLiteDatabase,
        table: String,
        idColumn: String,
        ids: Set<String>
    ) {
        // The opposite of deleteRowsOutsideIdScope: only the listed ids are deleted, and an empty
        // set deletes nothing.
        if (ids.isEmpty()) {
            return
        }

        val placeholders = ids.joinToString(",") { "?" }
        db.delete(
            table,
            "$idColumn IN ($placeholders)",
            ids.toTypedArray()
        )
    }

    /**
     * Just enough of a users row to write it back after the clear.
     */
    private data class OperationalUserSnapshot(
        val userId: String,
        val login: String,
        val fullName: String,
        val roleCode: String
    )

    /**
     * A copy of one assignment with its technician and both users, held in memory while the import
     * deletes and rewrites the tables.
     */
    private data class TechnicianAssignmentSnapshot(
        val assignmentId: String,
        val orderId: String,
        val technicianId: String,
        val technicianShortName: String,
        val technicianUser: OperationalUserSnapshot,
        val assignedByUser: OperationalUserSnapshot?,
        val assignmentRole: String,
        val assignedAt: String,
        val createdAt: String,
        val acceptedAt: String,
        val startedAt: String,
        val finishedAt: String,
        val notes: String
    )

    private fun snapshotTechnicianAssignments(db: SQLiteDatabase): List<TechnicianAssignmentSnapshot> {
        /**
         * The inner joins drop assignments whose technician or technician user row is missing.
         * Rows with a blank user id, login or name are skipped too. Assigner fields come from a
         * left join and may be absent. The newest assignment comes first.
         */
        return db.rawQuery(
            """
SELECT
    oa.assignment_id,
    oa.order_id,
    oa.technician_id,
    oa.assignment_role,
    oa.assigned_at,
    oa.assigned_by_user_id,
    oa.created_at,
    oa.accepted_at,
    oa.started_at,
    oa.finished_at,
    oa.notes,
    t.short_name,
    tu.user_id AS technician_user_id,
    tu.login AS technician_login,
    tu.full_name AS technician_full_name,
    tu.role_code AS technician_role_code,
    au.user_id AS assigned_by_user_id_snapshot,
    au.login AS assigned_by_login,
    au.full_name AS assigned_by_full_name,
    au.role_code AS assigned_by_role_code
FROM order_assignments oa
INNER JOIN technicians t ON t.technician_id = oa.technician_id
INNER JOIN users tu ON tu.user_id = t.user_id
LEFT JOIN users au ON au.user_id = oa.assigned_by_user_id
ORDER BY oa.assigned_at DESC
            """.trimIndent(),
            emptyArray()
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val technicianUserId = cursor.getStringByName("technician_user_id")
                    val technicianLogin = cursor.getStringByName("technician_login")
                    val technicianFullName = cursor.getStringByName("technician_full_name")
                    val technicianRoleCode = cursor.getStringByName("technician_role_code")
                    if (
                        technicianUserId.isBlank() ||
                        technicianLogin.isBlank() ||
                        technicianFullName.isBlank()
                    ) {
                        continue
                    }

                    val assignedByUserSnapshotId = cursor.getStringByName("assigned_by_user_id_snapshot")
                    add(
                        TechnicianAssignmentSnapshot(
                            assignmentId = cursor.getStringByName("assignment_id"),
                            orderId = cursor.getStringByName("order_id"),
                            technicianId = cursor.getStringByName("technician_id"),
                            technicianShortName = cursor.getStringByName("short_name"),
                            technicianUser = OperationalUserSnapshot(
                                userId = technicianUserId,
                                login = technicianLogin,
                                fullName = technicianFullName,
                                roleCode = technicianRoleCode.ifBlank { "TECHNICIAN" }
                            ),
                            assignedByUser = assignedByUserSnapshotId.takeIf(String::isNotBlank)?.let {
                                OperationalUserSnapshot(
                                    userId = it,
                                    login = cursor.getStringByName("assigned_by_login"),
                                    fullName = cursor.getStringByName("assigned_by_full_name"),
                                    roleCode = cursor.getStringByName("assigned_by_role_code")
                                )
                            },
                            assignmentRole = cursor.getStringByName("assignment_role"),
                            assignedAt = cursor.getStringByName("assigned_at"),
                            createdAt = cursor.getStringByName("created_at"),
                            acceptedAt = cursor.getStringByName("accepted_at"),
                            startedAt = cursor.getStringByName("started_at"),
                            finishedAt = cursor.getStringByName("finished_at"),
                            notes = cursor.getStringByName("notes")
                        )
                    )
                }
            }
        }
    }

    private fun restoreTechnicianAssignments(
        db: SQLiteDatabase,
        snapshots: List<TechnicianAssignmentSnapshot>
    ) {
        // Re-inserts users, technicians and assignments only for snapshots whose order still
        // exists after the import; the rest are dropped. Per snapshot, the technician user comes
        // first, then the technician, the assigner and the assignment, so referenced rows exist
        // before the rows that use them.
        if (snapshots.isEmpty()) return

        val existingOrderIds = db.query("orders", arrayOf("order_id"), null, null, null, null, null).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) {
                    cursor.getString(0)?.takeIf(String::isNotBlank)?.let { add(it) }
                }
            }
        }

        snapshots.forEach { snapshot ->
            if (snapshot.orderId !in existingOrderIds) return@forEach

            restoreOperationalUser(db, snapshot.technicianUser)

            ContentValues().apply {
                put("technician_id", snapshot.technicianId)
                put("user_id", snapshot.technicianUser.userId)
                // A blank short name falls back to the user's full name.
                put("short_name", snapshot.technicianShortName.ifBlank { snapshot.technicianUser.fullName })
                put("specialization", "")
                put("active_status", 1)
                put("default_hour_rate", 0.0)
                put("notes", "")
            }.also { values ->
                db.insertWithOnConflict("technicians", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }

            snapshot.assignedByUser
                ?.takeIf { it.userId.isNotBlank() }
                ?.let { restoreOperationalUser(db, it) }

            ContentValues().apply {
                put("assignment_id", snapshot.assignmentId)
                put("order_id", snapshot.orderId)
                put("technician_id", snapshot.technicianId)
                // A blank role is stored as MAIN_TECHNICIAN. CONFLICT_REPLACE overwrites a row the
                // import just wrote under the same assignment id.
                put("assignment_role", snapshot.assignmentRole.ifBlank { "MAIN_TECHNICIAN" })
                put("assigned_at", snapshot.assignedAt)
                put("assigned_by_user_id", snapshot.assignedByUser?.userId)
                put("created_at", snapshot.createdAt)
                put("accepted_at", snapshot.acceptedAt)
                put("started_at", snapshot.startedAt)
                put("finished_at", snapshot.finishedAt)
                put("notes", snapshot.notes)
            }.also { values ->
                db.insertWithOnConflict("order_assignments", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    private fun restoreOperationalUser(
        db: SQLiteDatabase,
        snapshot: OperationalUserSnapshot
    ) {
        // A blank user id is skipped. A blank login falls back to the id, and a blank role to
        // TECHNICIAN.
        if (snapshot.userId.isBlank()) return
        ContentValues().apply {
            put("user_id", snapshot.userId)
            put("login", snapshot.login.ifBlank { snapshot.userId })
            put("full_name", snapshot.fullName.ifBlank { "Nieustalony u\u017cytkownik" })
            put("email", "")
            put("phone", "")
            put("role_code", snapshot.roleCode.ifBlank { "TECHNICIAN" })
            put("active_status", 1)
            put("created_at", "")
            put("updated_at", "")
        }.also { values ->
            db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    private fun upsertStatuses(db: SQLiteDatabase) {
        // Writes the six core statuses with sort orders 10 to 60 in steps of 10 on every call,
        // replacing any edited rows with these values.
        listOf(
            Triple("NOWE", "NOWE", 10),
            Triple("W_TRAKCIE", "W TRAKCIE", 20),
            Triple("WYKONANY_WYCINEK", "WYKONANY WYCI?TEK", 30),
            Triple("DO_SCALENIA", "DO SCALENIA", 40),
            Triple("DO_SPRAWDZENIA", "DO SPRAWDZENIA", 50),
            Triple("ZAMKNIETE", "ZAMKNI?TE", 60)
        ).forEach { (code, name, order) ->
            ContentValues().apply {
                put("status_code", code)
                put("status_name", name)
                put("status_group", "CORE")
                put("active_status", 1)
                put("sort_order", order)
            }.also { values ->
                db.insertWithOnConflict("statuses", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    private fun upsertBuildings(db: SQLiteDatabase, buildings: List<BuildingItem>) {
        // For each building: derive the manager id (registry value, else from the name or
        // NIEZNANY), write the manager, split the address where registry parts are blank, replace
        // the building row and record its id in buildingIdMap. created_at and updated_at are
        // written empty, so these rows sort last in ensureBuildingForManualOrder's newest-first
        // lookup.
        buildings.forEach { building ->
            val managerName = building.manager.ifBlank { "NIEZNANY" }
            val managerId = building.registry.managerId.ifBlank {
                StableIds.entity("manager", managerName)
            }
            // upsertManager receives the raw name, so a blank name is stored as its placeholder
            // under the derived id.
            upsertManager(db, managerId, building.manager)
            val addressParts = parseAddressParts(building.address)

            ContentValues().apply {
                put("building_id", building.id)
                put("lp", building.lp)
                put("address_full", building.address)
                put("street", building.registry.street.ifBlank { addressParts.street })
                put("building_number", building.registry.buildingNumber.ifBlank { addressParts.buildingNumber })
                put("local_number", building.registry.localNumber.ifBlank { addressParts.localNumber })
                put("city", "")
                put("postal_code", "")
                put("manager_id", managerId)
                put("manager_name", building.manager)
                put("branch", building.branch)
                put("custom_name", building.customName)
                put("administrator_name", building.manager)
                put("emergency_operator", building.emergencyOperator)
                put("emergency_billing_mode", building.emergencyBillingMode)
                put("building_type", building.registry.buildingType)
                put("active_status", if (building.registry.isActive) 1 else 0)
                put("notes", building.notes)
                put("created_at", "")
                put("updated_at", "")
            }.also { values ->
                db.insertWithOnConflict("buildings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Key example: address "Polna 12" and manager id "M1" give "polna 12|m1". The order
            // upserts build the same key from each order.
            buildingIdMap[buildBuildingMapKey(building.address, managerId)] = building.id
        }
    }

    private fun ensureOrderBuildingsPresent(
        db: SQLiteDatabase,
        openOrders: List<OpenOrderItem>,
        completedOrders: List<CompletedOrderItem>
    ) {
        // The map is rebuilt from active buildings in the database, because the partial imports
        // that call this do not reload buildings from the backend. Fallback buildings whose key is
        // missing are then inserted.
        rebuildBuildingIdMapFromDb(db)
        val fallbackBuildings = buildOrderFallbackBuildingsForLocalCache(openOrders, completedOrders)
        if (fallbackBuildings.isEmpty()) return

        // Only buildings whose coverage key is not yet known locally are inserted.
        val missingBuildings = fallbackBuildings.filter { building ->
            val coverageKey = buildBuildingCoverageKey(
                address = building.address,
                managerId = building.registry.managerId,
                managerName = building.manager
            )
            coverageKey.isNotBlank() && !buildingIdMap.containsKey(coverageKey)
        }
        if (missingBuildings.isNotEmpty()) {
            upsertBuildings(db, missingBuildings)
        }
    }

    private fun rebuildBuildingIdMapFromDb(db: SQLiteDatabase) {
        buildingIdMap.clear()
        val columns = arrayOf("building_id", "address_full", "manager_id", "manager_name")
        db.query(
            "buildings",
            columns,
            "active_status = ?",
            arrayOf("1"),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val buildingId = cursor.getStringByName("building_id").trim()
                val address = cursor.getStringByName("address_full").trim()
                // The manager id falls back to the id derived from the manager name. Rows without
                // an id, address or manager stay out of the map, so orders matching only such rows
                // get a NULL building_id.
                val managerId = cursor.getStringByName("manager_id").trim().ifBlank {
                    cursor.getStringByName("manager_name").trim().takeIf { it.isNotBlank() }
                        ?.let { StableIds.entity("manager", it) }
                        .orEmpty()
                }
                val coverageKey = buildBuildingCoverageKey(address, managerId)
                if (buildingId.isNotBlank() && coverageKey.isNotBlank()) {
                    buildingIdMap[coverageKey] = buildingId
                }
            }
        }
    }

    /**
     * Writes open orders into the local database, resolving each order's building
     * and approval state. Orders listed as forcibly closed are stored as closed.
     */
    private fun upsertOpenOrders(db: SQLiteDatabase, orders: List<OpenOrderItem>) {
        // Read once per import.
        val forcedClosedIds = forcedClosedOrderIds()
        orders.forEach { order ->
            upsertManager(db, order.identifiers.managerId, order.manager)
            upsertUser(db, order.identifiers.reporterId, order.reporter, order.contactPhone, "REPORTER")
            val isForcedClosed = forcedClosedIds.contains(order.systemId)
            // The local number falls back to a "lokal N" style mention in the place text when the
            // address has none.
            val parsedAddress = parseAddressParts(order.address, order.place)

            // An order with a blank manager id looks up a key ending in "|". upsertBuildings and
            // rebuildBuildingIdMapFromDb always store a non-blank manager id, so such an order
            // gets a NULL building_id.
            val bmKey = buildBuildingMapKey(order.address, order.identifiers.managerId)
            val cachedBuildingId = buildingIdMap[bmKey]
            if (cachedBuildingId == null) {
                Log.w("LocalDatabaseRepository", "Nie znaleziono building_id dla otwartego zlecenia orderId=${order.id}, address='${order.address}', managerId='${order.identifiers.managerId}'")
            }

            val values = ContentValues().apply {
                put("order_id", order.systemId)
                put("external_order_id", order.id)
                put("record_state", order.recordState)
                // NULL when no building was found, with the warning logged above.
                put("building_id", cachedBuildingId)
                put("address_snapshot", order.address)
                put("street", parsedAddress.street)
                put("building_number", parsedAddress.buildingNumber)
                put("local_number", parsedAddress.localNumber)
                put("manager_id", order.identifiers.managerId)
                put("manager_name", order.manager)
                put("reported_by_user_id", order.identifiers.reporterId)
                put("reported_by_name", order.reporter)
                put("created_by_user_id", order.identifiers.reporterId)
                put("ownership_scope", order.responsibility.ownershipType.databaseValue)
                put("title", order.orderTitle)
                put("description", order.issueDescription)
                put("findings", order.findings)
                put("place_details", order.place)
                put("contact_phone", order.contactPhone)
                put("building_type", order.buildingType)
                put("order_category", order.buildingType)
                put("priority", order.priority)
                // A forced-closed id overrides the server's status and clears the conflict and
                // verify flags. closed_at then becomes the action date, or the report date when
                // that is blank.
                put("current_status_code", if (isForcedClosed) OrderStatus.ZAMKNIETE.databaseValue else order.lifecycle.status.databaseValue)
                put("raw_status", if (isForcedClosed) OrderStatus.ZAMKNIETE.label else order.status)
                // Marked as imported, so the next open-order import deletes and rewrites it.
                put("source_type", "IMPORT_EXCEL")
                put("order_type", "POGOTOWIE")
                put("parent_order_id", "")
                put("force_invoice", 0)
                put("source_sheet", order.sourceSheet)
                put("visibility_scope", order.visibilityScope)
                put("planned_start_at", order.actionDate)
                put("planned_end_at", "")
                put("actual_start_at", "")
                put("actual_end_at", "")
                put("running_time_text", order.runningTime)
                put("rides_text", order.rides)
                put("planned_time_text", "")
                put("final_time_text", "")
                put("working_material_text", order.material)
                put("planned_material_text", "")
                put("actual_material_text", "")
                put("actual_work_text", "")
                put("notes_text", order.notes)
                put("reminder_text", order.reminder)
                put("settlement_type", normalizeSettlementType(order.settlementType))
                put("net_price_text", "")
                put("planned_net_price_text", "")
                put("planned_cost", 0.0)
                put("actual_cost", 0.0)
                put("settlement_status", normalizeSettlementType(order.settlementType))
                put("invoice_status", "")
                put("requires_review", 0)
                // conflict_flag marks orders the server reports as DO_SCALENIA.
                put("conflict_flag", if (!isForcedClosed && order.lifecycle.status == OrderStatus.DO_SCALENIA) 1 else 0)
                put("to_verify_flag", if (!isForcedClosed && order.lifecycle.status == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                put("created_at", order.reportedAt)
                // updated_at equals the report time, not the import time.
                put("updated_at", order.reportedAt)
                put("closed_at", if (isForcedClosed) order.actionDate.ifBlank { order.reportedAt } else "")
                put("reopened_at", order.reopenedAt)
                put("reopen_count", order.reopenCount)
                put("workflow_status_code", order.lifecycle.workflowStatusCode)
                put("worker_approved", if (order.lifecycle.workerApproved) 1 else 0)
                put("worker_approved_by", order.lifecycle.workerApprovedBy)
                put("worker_approved_at", order.lifecycle.workerApprovedAt)
                put("manager_approved", if (order.lifecycle.managerApproved) 1 else 0)
                put("manager_approved_by", order.lifecycle.managerApprovedBy)
                put("manager_approved_at", order.lifecycle.managerApprovedAt)
                put("admin_approved", if (order.lifecycle.adminApproved) 1 else 0)
                put("admin_approved_by", order.lifecycle.adminApprovedBy)
                put("admin_approved_at", order.lifecycle.adminApprovedAt)
                put("invoice_approved", if (order.lifecycle.invoiceApproved) 1 else 0)
                put("invoice_approved_by", order.lifecycle.invoiceApprovedBy)
                put("invoice_approved_at", order.lifecycle.invoiceApprovedAt)
                put("workflow_history_json", order.lifecycle.workflowHistoryJson)
            }
            db.insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // The server's assignee, written as assignOrderToTechnician writes one, so that the
            // technician's own orders are found again after a new login.
            order.assignedTechnicianName.takeIf(String::isNotBlank)?.let { name ->
                saveOrderAssignment(db, order.systemId, ensureOperationalTechnician(db, ensureOperationalUser(db, name, "TECHNICIAN"), name),
                    null, order.reportedAt, order.reportedAt)
            }
        }
    }

    private fun upsertCompletedOrders(
        db: SQLiteDatabase,
        orders: List<CompletedOrderItem>
    ) {
        // Uses the same building lookup as open orders. Priority is left empty and no assignment
        // is derived.
        orders.forEach { order ->
            upsertManager(
                db = db,
                managerId = order.identifiers.managerId,
                managerName = order.responsibility.manager.name
            )

            upsertUser(
                db = db,
                userId = order.identifiers.reporterId,
                fullName = order.responsibility.reporter.name,
                phone = order.requestData.contactPhone,
                roleCode = "REPORTER"
            )
            val parsedAddress = parseAddressParts(order.address, order.place)

            val resolvedBuildingId = buildingIdMap[
                buildBuildingMapKey(order.address, order.identifiers.managerId)
            ]

            if (resolvedBuildingId == null) {
                Log.w(
                    "LocalDatabaseRepository",
                    "Nie znaleziono building_id dla wykonanego zlecenia orderId=${order.id}, address='${order.address}', managerId='${order.identifiers.managerId}'"
                )
            }

            val values = ContentValues().apply {
                put("order_id", order.systemId)
                put("external_order_id", order.id)
                put("record_state", order.lifecycle.recordState)
                put("building_id", resolvedBuildingId)
                put("address_snapshot", order.address)
                put("street", parsedAddress.street)
                put("building_number", parsedAddress.buildingNumber)
                put("local_number", parsedAddress.localNumber)

                put("manager_id", order.identifiers.managerId)
                put("manager_name", order.responsibility.manager.name)

                put("reported_by_user_id", order.identifiers.reporterId)
                put("reported_by_name", order.responsibility.reporter.name)

                put("created_by_user_id", order.identifiers.reporterId)

                put("ownership_scope", order.responsibility.ownershipType.databaseValue)

                put("title", order.orderTitle)
                put("description", order.issueDescription)
                put("findings", order.requestData.findings)
                put("place_details", order.place)

                put("contact_phone", order.requestData.contactPhone)
                put("building_type", order.requestData.buildingType)
                put("order_category", order.requestData.buildingType)

                put("priority", "")

                put("current_status_code", order.lifecycle.status.databaseValue)
                put(
                    "raw_status",
                    order.lifecycle.rawStatus.ifBlank { order.lifecycle.status.label }
                )

                put("source_type", "IMPORT_EXCEL")
                put("order_type", "POGOTOWIE")
                put("parent_order_id", "")
                put("force_invoice", 0)
                put("source_sheet", order.sourceSheet)
                put("visibility_scope", order.visibilityScope)

                put("planned_start_at", "")
                put("planned_end_at", "")

                put("actual_start_at", order.reportedAt)
                put("actual_end_at", order.completedAt)

                put("running_time_text", "")
                put("rides_text", "")
                put("planned_time_text", order.timeData.plannedTime)
                put("final_time_text", order.finalTime)

                put("working_material_text", "")
                put("planned_material_text", order.materialData.plannedMaterial)
                put("actual_material_text", order.finalMaterial)

                put("actual_work_text", order.actualWork)
                put("notes_text", order.notes)
                put("reminder_text", "")

                put("settlement_type", normalizeSettlementType(order.settlementType))
                put("net_price_text", order.netPrice)
                put("planned_net_price_text", order.valuationData.plannedNetPrice)
                put("planned_cost", parseMoney(order.valuationData.plannedNetPrice))
                put("actual_cost", parseMoney(order.netPrice))
                put("settlement_status", normalizeSettlementType(order.settlementType))
                put("invoice_status", "")

                // DO_SPRAWDZENIA rows get both review flags set.
                put("requires_review", if (order.lifecycle.status == OrderStatus.DO_SPRAWDZENIA) 1 else 0)
                put("conflict_flag", 0)
                put("to_verify_flag", if (order.lifecycle.status == OrderStatus.DO_SPRAWDZENIA) 1 else 0)

                put("created_at", order.reportedAt)
                // updated_at falls back to the report time when the completion time is blank.
                put("updated_at", order.completedAt.ifBlank { order.reportedAt })
                put("closed_at", order.completedAt)
                put("reopened_at", order.reopenedAt)
                put("reopen_count", order.reopenCount)

                put("workflow_status_code", order.lifecycle.workflowStatusCode)
                put("worker_approved", if (order.lifecycle.workerApproved) 1 else 0)
                put("worker_approved_by", order.lifecycle.workerApprovedBy)
                put("worker_approved_at", order.lifecycle.workerApprovedAt)
                put("manager_approved", if (order.lifecycle.managerApproved) 1 else 0)
                put("manager_approved_by", order.lifecycle.managerApprovedBy)
                put("manager_approved_at", order.lifecycle.managerApprovedAt)
                put("admin_approved", if (order.lifecycle.adminApproved) 1 else 0)
                put("admin_approved_by", order.lifecycle.adminApprovedBy)
                put("admin_approved_at", order.lifecycle.adminApprovedAt)
                put("invoice_approved", if (order.lifecycle.invoiceApproved) 1 else 0)
                put("invoice_approved_by", order.lifecycle.invoiceApprovedBy)
                put("invoice_approved_at", order.lifecycle.invoiceApprovedAt)
                put("workflow_history_json", order.lifecycle.workflowHistoryJson)
            }

            db.insertWithOnConflict(
                "orders",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    private fun upsertReviewItems(
        db: SQLiteDatabase,
        items: List<ReviewItem>
    ) {
        // Read once; hidden files are skipped, so a review item deleted locally does not return on
        // import.
        val hiddenFileNames = hiddenReviewFileNames()

        items.forEach { item ->
            if (item.fileName in hiddenFileNames) return@forEach

            val values = ContentValues().apply {
                put("file_name", item.fileName)
                put("type", item.type)
                put("status", item.status)
                put("saved_at", item.savedAt)
                put("order_id", item.orderId)
                put("address", item.address)
                put("submitted_by", item.submittedBy)
                put("submitted_role", item.submittedRole)
                put("working_time", item.workingTime)
                put("material", item.material)
                put("findings", item.findings)
                put("work_done", item.workDone)
                put("cash_collected", item.cashCollected)
                put("invoice_data", item.invoiceData)
                put("photos_info", item.photosInfo)
            }

            db.insertWithOnConflict(
                "review_items_cache",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    private fun upsertManager(
        db: SQLiteDatabase,
        managerId: String,
        managerName: String
    ) {
        // Skipped when both id and name are blank. Otherwise a blank id is derived from the name,
        // and a blank name gets a placeholder. Replacing resets the contact fields to empty.
        if (managerId.isBlank() && managerName.isBlank()) return

        val values = ContentValues().apply {
            put("manager_id", managerId.ifBlank { StableIds.entity("manager", managerName) })
            put("manager_name", managerName.ifBlank { "Nieustalony zarządca" })
            put("manager_type", "")
            put("tax_id", "")
            put("contact_email", "")
            put("contact_phone", "")
            put("notes", "")
            put("active_status", 1)
        }

        db.insertWithOnConflict(
            "managers",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    private fun upsertUser(
        db: SQLiteDatabase,
        userId: String,
        fullName: String,
        phone: String,
        roleCode: String
    ) {
        // A blank id is derived from name and phone, and the login from the name alone. The role
        // comes from the caller, REPORTER for imports, and every import overwrites the user row.
        if (userId.isBlank() && fullName.isBlank()) return

        val values = ContentValues().apply {
            put("user_id", userId.ifBlank { StableIds.entity("user", fullName, phone) })
            put("login", userId.ifBlank { StableIds.entity("login", fullName) })
            put("full_name", fullName.ifBlank { "Nieustalony użytkownik" })
            put("email", "")
            put("phone", phone)
            put("role_code", roleCode)
            put("active_status", 1)
            put("created_at", "")
            put("updated_at", "")
        }


        db.insertWithOnConflict(
            "users",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )

    }

    private fun Cursor.toOpenOrderItem(): OpenOrderItem {
        // Reading by column name lets this serve both the list projection and the joined detail
        // query. A column absent from the cursor reads as "" or 0.
        val orderId = getStringByName("order_id")
        val externalOrderId = getStringByName("external_order_id")
        val buildingId = getStringByName("building_id")
        val managerId = getStringByName("manager_id")
        val reportedById = getStringByName("reported_by_user_id")
        val managerName = getStringByName("manager_name")
        val reportedByName = getStringByName("reported_by_name")
        // A blank settlement type becomes WSPOLNOTA.
        val settlementType = normalizeSettlementType(getStringByName("settlement_type"))
        val placeDetails = getStringByName("place_details")

        return OpenOrderItem(
            identifiers = OrderIdentifiers(
                systemId = orderId,
                externalOrderId = externalOrderId,
                buildingId = buildingId,
                managerId = managerId,
                reporterId = reportedById,
                technicianId = getStringByName("assigned_technician_id").ifBlank { null }
            ),
            responsibility = OrderResponsibility(
                technician = getStringByName("assigned_technician_name").let { ownerName ->
                    if (ownerName.isNotBlank() || getStringByName("assigned_technician_login").isNotBlank()) {
                        // The technician reference uses the login when present, else the
                        // technician id.
                        EntityRef(
                            id = getStringByName("assigned_technician_login").ifBlank { getStringByName("assigned_technician_id") },
                            name = ownerName
                        )
                    } else {
                        // With both the name and the login blank, there is no owner, even though
                        // technicianId may still hold the technician id.
                        null
                    }
                },
                reporter = EntityRef(id = reportedById, name = reportedByName),
                manager = EntityRef(id = managerId, name = managerName),
                ownershipType = ownershipFromDatabase(
                    raw = getStringByName("ownership_scope"),
                    placeDetails = placeDetails,
                    settlementType = settlementType
                )
            ),
            requestData = OrderRequestData(
                reportedAt = getStringByName("created_at"),
                actionDate = getStringByName("planned_start_at"),
                address = getStringByName("address_snapshot"),
                street = getStringByName("street"),
                buildingNumber = getStringByName("building_number"),
                localNumber = getStringByName("local_number"),
                place = placeDetails,
                orderTitle = getStringByName("title"),
                issueDescription = getStringByName("description"),
                findings = getStringByName("findings"),
                contactPhone = getStringByName("contact_phone"),
                buildingType = getStringByName("building_type")
            ),
            executionData = OrderExecutionData(
                actualWork = getStringByName("actual_work_text"),
                notes = getStringByName("notes_text")
            ),
            valuationData = OrderValuationData(
                settlementType = settlementType
            ),
            materialData = OrderMaterialData(
                workingMaterial = getStringByName("working_material_text")
            ),
            timeData = OrderTimeData(
                runningTime = getStringByName("running_time_text"),
                rides = getStringByName("rides_text")
            ),
            lifecycle = OrderLifecycleData(
                recordState = getStringByName("record_state"),
                status = OrderStatus.fromRaw(getStringByName("current_status_code")),
                rawStatus = getStringByName("raw_status"),
                priority = getStringByName("priority"),
                reminder = getStringByName("reminder_text"),
                sourceSheet = getStringByName("source_sheet"),
                visibilityScope = getStringByName("visibility_scope"),
                workflowStatusCode = getStringByName("workflow_status_code"),
                reopenedAt = getStringByName("reopened_at"),
                reopenCount = getIntByName("reopen_count"),
                workerApproved = getBooleanByName("worker_approved"),
                workerApprovedBy = getStringByName("worker_approved_by"),
                workerApprovedAt = getStringByName("worker_approved_at"),
                managerApproved = getBooleanByName("manager_approved"),
                managerApprovedBy = getStringByName("manager_approved_by"),
                managerApprovedAt = getStringByName("manager_approved_at"),
                adminApproved = getBooleanByName("admin_approved"),
                adminApprovedBy = getStringByName("admin_approved_by"),
                adminApprovedAt = getStringByName("admin_approved_at"),
                invoiceApproved = getBooleanByName("invoice_approved"),
                invoiceApprovedBy = getStringByName("invoice_approved_by"),
                invoiceApprovedAt = getStringByName("invoice_approved_at"),
                workflowHistoryJson = getStringByName("workflow_history_json")
            )
        )
    }

    private fun Cursor.toCompletedOrderItem(): CompletedOrderItem {
        // Same by-name reading. No technician and no priority are mapped.
        val orderId = getStringByName("order_id")
        val externalOrderId = getStringByName("external_order_id")
        val buildingId = getStringByName("building_id")
        val managerId = getStringByName("manager_id")
        val reportedById = getStringByName("reported_by_user_id")
        val managerName = getStringByName("manager_name")
        val reportedByName = getStringByName("reported_by_name")
        val settlementType = normalizeSettlementType(getStringByName("settlement_type"))
        val placeDetails = getStringByName("place_details")

        return CompletedOrderItem(
            identifiers = OrderIdentifiers(
                systemId = orderId,
                externalOrderId = externalOrderId,
                buildingId = buildingId,
                managerId = managerId,
                reporterId = reportedById
            ),
            responsibility = OrderResponsibility(
                reporter = EntityRef(
                    id = reportedById,
                    name = reportedByName
                ),
                manager = EntityRef(
                    id = managerId,
                    name = managerName
                ),
                ownershipType = ownershipFromDatabase(
                    raw = getStringByName("ownership_scope"),
                    placeDetails = placeDetails,
                    settlementType = settlementType
                )
            ),
            requestData = OrderRequestData(
                reportedAt = getStringByName("created_at"),
                address = getStringByName("address_snapshot"),
                street = getStringByName("street"),
                buildingNumber = getStringByName("building_number"),
                localNumber = getStringByName("local_number"),
                place = placeDetails,
                orderTitle = getStringByName("title"),
                issueDescription = getStringByName("description"),
                findings = getStringByName("findings"),
                contactPhone = getStringByName("contact_phone"),
                buildingType = getStringByName("building_type")
            ),
            executionData = OrderExecutionData(
                completedAt = getStringByName("closed_at"),
                actualWork = getStringByName("actual_work_text"),
                notes = getStringByName("notes_text")
            ),
            valuationData = OrderValuationData(
                settlementType = settlementType,
                netPrice = getStringByName("net_price_text"),
                plannedNetPrice = getStringByName("planned_net_price_text")
            ),
            materialData = OrderMaterialData(
                plannedMaterial = getStringByName("planned_material_text"),
                actualMaterial = getStringByName("actual_material_text")
            ),
            timeData = OrderTimeData(
                plannedTime = getStringByName("planned_time_text"),
                finalTime = getStringByName("final_time_text")
            ),
            lifecycle = OrderLifecycleData(
                recordState = getStringByName("record_state"),
                status = OrderStatus.fromRaw(getStringByName("current_status_code")),
                rawStatus = getStringByName("raw_status"),
                sourceSheet = getStringByName("source_sheet"),
                visibilityScope = getStringByName("visibility_scope"),
                workflowStatusCode = getStringByName("workflow_status_code"),
                reopenedAt = getStringByName("reopened_at"),
                reopenCount = getIntByName("reopen_count"),
                workerApproved = getBooleanByName("worker_approved"),
                workerApprovedBy = getStringByName("worker_approved_by"),
                workerApprovedAt = getStringByName("worker_approved_at"),
                managerApproved = getBooleanByName("manager_approved"),
                managerApprovedBy = getStringByName("manager_approved_by"),
                managerApprovedAt = getStringByName("manager_approved_at"),
                adminApproved = getBooleanByName("admin_approved"),
                adminApprovedBy = getStringByName("admin_approved_by"),
                adminApprovedAt = getStringByName("admin_approved_at"),
                invoiceApproved = getBooleanByName("invoice_approved"),
                invoiceApprovedBy = getStringByName("invoice_approved_by"),
                invoiceApprovedAt = getStringByName("invoice_approved_at"),
                workflowHistoryJson = getStringByName("workflow_history_json")
            )
        )
    }

    private fun Cursor.getStringByName(columnName: String): String {
        // getColumnIndex returns -1 for a column not in the cursor, which maps to "". A NULL value
        // also maps to "".
        val index = getColumnIndex(columnName)
        return if (index >= 0) getString(index).orEmpty() else ""
    }

    private fun Cursor.getIntByName(columnName: String): Int {
        // A column not in the cursor reads as 0.
        val index = getColumnIndex(columnName)
        return if (index >= 0) getInt(index) else 0
    }

    private fun Cursor.getBooleanByName(columnName: String): Boolean =
        getIntByName(columnName) != 0

    private fun ownershipFromDatabase(
        raw: String,
        placeDetails: String,
        settlementType: String
    ): OwnershipType {
        // Only the two explicit stored values are taken as they are. UNSPECIFIED, empty or any
        // other value is inferred from the place and settlement text by OwnershipType.infer.
        return when {
            raw == OwnershipType.COMMON_PART.databaseValue -> OwnershipType.COMMON_PART
            raw == OwnershipType.PRIVATE_UNIT.databaseValue -> OwnershipType.PRIVATE_UNIT
            else -> OwnershipType.infer(placeDetails, settlementType)
        }
    }

    private fun parseAddressParts(address: String, placeDetails: String = ""): AddressParts {
        // Whitespace runs collapse first. A blank address keeps only the local number found in
        // placeDetails.
        val trimmed = address.trim().replace(Regex("\\s+"), " ")
        if (trimmed.isBlank()) {
            return AddressParts("", "", extractLocalNumber(placeDetails))
        }
        // "Street 12/5" style: building number followed by a local number after a slash
        val slashMatch = Regex(
            "^(.*?)(\\d+[A-Za-z]?)(?:/(\\d+[A-Za-z]?))$"
        ).matchEntire(trimmed.replace(Regex("\\s*/\\s*"), "/"))
        // "Polna 12 / 4" loses the spaces around the slash and matches here as street Polna,
        // number 12, local 4. The local number then comes from the address, and placeDetails is
        // ignored.
        if (slashMatch != null) {
            return AddressParts(
                street = slashMatch.groupValues[1].trim(),
                buildingNumber = slashMatch.groupValues[2].trim(),
                localNumber = slashMatch.groupValues[3].trim()
            )
        }
        val markerMatch = Regex(
            "^(.*?)(\\d+[A-Za-z]?(?:[/-]\\d+[A-Za-z]?)?)$"
        ).matchEntire(trimmed)
        // "Polna 12B" gives number 12B, and "Polna 12-4" gives number 12-4. In this form the local
        // number comes from placeDetails.
        if (markerMatch != null) {
            return AddressParts(
                street = markerMatch.groupValues[1].trim(),
                buildingNumber = markerMatch.groupValues[2].trim(),
                localNumber = extractLocalNumber(placeDetails)
            )
        }
        // Fallback: last token is treated as the building number
        val tokens = trimmed.split(" ")
        // "Plac Centralny" has no trailing number, so the last word becomes the building number:
        // street Plac, number Centralny. A single word becomes the street with an empty number.
        return if (tokens.size >= 2) {
            AddressParts(
                street = tokens.dropLast(1).joinToString(" ").trim(),
                buildingNumber = tokens.last().trim(),
                localNumber = extractLocalNumber(placeDetails)
            )
        } else {
            AddressParts(street = trimmed, buildingNumber = "", localNumber = extractLocalNumber(placeDetails))
        }
    }

    private fun extractLocalNumber(placeDetails: String): String {
        val value = placeDetails.trim()
        if (value.isBlank()) return ""
        // Finds the first "lokal", "mieszkanie", "m" or "m." followed by letters, digits, slashes
        // or dashes, ignoring case: "lokal 7" gives "7", and "M.12a" gives "12a".
        val match = Regex(
            "(?:lokal|mieszkanie|m\\.?)\\s*([\\dA-Za-z/-]+)",
            RegexOption.IGNORE_CASE
        ).find(value)
        return match?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    private fun parseMoney(value: String): Double {
        // "1 234,50" gives 1234.5, and "12 zł" gives 0.0 because the currency text makes it
        // unparsable. Only plain spaces are removed.
        return value
            .replace(" ", "")
            .replace(",", ".")
            .toDoubleOrNull() ?: 0.0
    }

    private fun applyReviewAction(action: ReviewAction): OrderStatus {
        // REJECT and APPROVE_PARTIAL lead to the same status; only the note records which action
        // was taken.
        return when (action) {
            ReviewAction.APPROVE_PARTIAL -> OrderStatus.W_TRAKCIE
            ReviewAction.APPROVE_FINAL -> OrderStatus.ZAMKNIETE
            ReviewAction.REJECT -> OrderStatus.W_TRAKCIE
            ReviewAction.QUESTION -> OrderStatus.DO_SPRAWDZENIA
        }
    }

    private fun canClose(order: Order): Boolean {
        // All three must be non-blank; text of spaces only counts as blank.
        return order.workDone.isNotBlank() &&
            order.workingTime.isNotBlank() &&
            order.material.isNotBlank()
    }

    private fun requiresInvoice(order: Order): Boolean {
        // A forced invoice always counts. Otherwise only the settlement types PRYWATNIE and FIRMA,
        // in any letter case, require one.
        if (order.forceInvoice) return true
        return order.settlementType.equals("PRYWATNIE", ignoreCase = true) ||
            order.settlementType.equals("FIRMA", ignoreCase = true)
    }

    private fun buildBuildingMapKey(address: String, managerId: String): String {
        // Example: "Polna 12 " with "M1" gives "polna 12|m1".
        return "${address.trim().lowercase(Locale.ROOT)}|${managerId.trim().lowercase(Locale.ROOT)}"
    }

    private fun buildBuildingCoverageKey(
        address: String,
        managerId: String,
        managerName: String = ""
    ): String {
        // A blank address, or no usable manager id or name, gives "", which callers treat as not
        // coverable.
        val resolvedManagerId = managerId.trim().ifBlank {
            managerName.trim().takeIf { it.isNotBlank() }?.let { StableIds.entity("manager", it) }.orEmpty()
        }
        if (address.isBlank() || resolvedManagerId.isBlank()) return ""
        return buildBuildingMapKey(address, resolvedManagerId)
    }

    private fun normalizeManualPriority(rawPriority: String): String {
        // " Pilny " gives pilny, while "wysoki" and "" give normalny.
        return when (rawPriority.trim().lowercase(Locale.ROOT)) {
            "awaryjny" -> "awaryjny"
            "pilny" -> "pilny"
            else -> "normalny"
        }
    }

    private fun normalizeManualOrderTitle(rawTitle: String, description: String): String {
        // Chooses between the typed title and a category label. Example: "Re: Awaria - brak wody w
        // kuchni" loses both prefixes and becomes "brak wody w kuchni". The classifier says Brak
        // wody, but the stripped text is neither generic nor longer than 64 characters, so "brak
        // wody w kuchni" is returned.
        val source = rawTitle.ifBlank { description }
        val trimmed = compactOrderTitleLine(source)
        val strippedPrefix = stripOrderTitlePrefix(trimmed)
        val classifiedTitle = classifyShortOrderTitle(strippedPrefix + " " + compactOrderTitleLine(description))
        val sourceIsGeneric = isGenericOrderTitle(trimmed) || isGenericOrderTitle(strippedPrefix)
        val classifiedUsefully =
            classifiedTitle.isNotBlank() && (sourceIsGeneric || strippedPrefix.length > ORDER_TITLE_MAX_LENGTH)
        // Example: title "Awaria" with description "cieknie kran" is generic, so the label "Wyciek
        // / zalewanie" wins. A blank title and description give "".
        if (classifiedUsefully) return classifiedTitle
        val shortenedTitle = shortenOrderTitle(strippedPrefix)
        if (shortenedTitle.isNotBlank() && !isGenericOrderTitle(shortenedTitle)) return shortenedTitle
        if (classifiedTitle.isNotBlank()) return classifiedTitle
        return if (trimmed.isNotBlank()) "Zgloszenie" else ""
    }

    private fun compactOrderTitleLine(value: String): String {
        // Non-breaking spaces and line breaks become spaces and runs collapse: "Brak\r\nwody "
        // becomes "Brak wody".
        return value
            .replace('\u00A0', ' ')
            .replace(Regex("[\\r\\n]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    // Strips reply/forward and subject-like prefixes, repeated for nested prefixes
    private fun stripOrderTitlePrefix(value: String): String {
        var current = compactOrderTitleLine(value)
        // Each round removes one reply prefix and then one subject-word prefix, so "Re: Fw: Temat:
        // X" reaches "X" in two rounds. A prefix needs a colon or dash after it, so a title that
        // is just "Awaria" is kept.
        repeat(4) {
            val next = current
                .replace(Regex("^(re|fw|fwd|odp)\\s*[:\\-]+\\s*", RegexOption.IGNORE_CASE), "")
                .replace(Regex("^(temat|zgloszenie|awaria|usterka)\\s*[:\\-]+\\s*", RegexOption.IGNORE_CASE), "")
                .trim()
            if (next == current) return current
            current = next
        }
        return current
    }

    // Keeps the first sentence and cuts it at a word boundary when it is still too long
    private fun shortenOrderTitle(value: String, maxLength: Int = ORDER_TITLE_MAX_LENGTH): String {
        val normalized = compactOrderTitleLine(value)
        // The first sentence is the text before the first ".", "!", "?", ";" or "|" within 120
        // characters. Without such a mark, the whole line is used.
        val firstSentence = Regex("^(.{1,120}?)[.!?;|]")
            .find(normalized)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?: normalized
        if (firstSentence.length <= maxLength) return firstSentence
        // The cut is at the last space at or before index 64 when that space is at index 24 or
        // later, else hard at 64. Example: a 90-character sentence whose last such space is at 58
        // becomes its first 58 characters, trimmed.
        val cut = firstSentence.lastIndexOf(' ', startIndex = maxLength).takeIf { it >= 24 } ?: maxLength
        return firstSentence.take(cut).trim()
    }

    private fun isGenericOrderTitle(value: String): Boolean {
        val normalized = orderTitleLookupText(value)
        // The comparison runs on accent-free lower-case text: "Zgłoszenie nr 5" becomes
        // "zgloszenie nr 5", which counts as generic.
        return normalized.isBlank()
            || normalized == "zgloszenie"
            || normalized == "awaria"
            || normalized == "usterka"
            || normalized.startsWith("zgloszenie ")
            || normalized.startsWith("awaria ")
            || normalized.startsWith("usterka ")
    }

    private fun classifyShortOrderTitle(value: String): String {
        val normalized = orderTitleLookupText(value)
        val normalizedWithBoundaries = " $normalized "
        // The first match wins, so branch order matters: "brak wody w pionie" is Brak wody, not
        // Instalacja wodna. Matching is by substring on accent-free text, and "c.o." becomes "c
        // o", which the padded " c o " check catches.
        return when {
            normalized.isBlank() -> ""
            normalized.contains("brak wody") -> "Brak wody"
            normalized.contains("zalew")
                || normalized.contains("przeciek")
                || normalized.contains("wyciek")
                || normalized.contains("ciekn") -> "Wyciek / zalewanie"
            normalized.contains("niedroz")
                || normalized.contains("zatk")
                || normalized.contains("kanaliz")
                || normalized.contains("odplyw") -> "Niedrozna kanalizacja"
            normalized.contains("ciepla woda") -> "Ciepla woda"
            normalized.contains("zimna woda") -> "Zimna woda"
            (normalized.contains("pion") && normalized.contains("wod"))
                || normalized.contains("instalacja wod")
                || normalized.contains("wymiana wody") -> "Instalacja wodna"
            normalized.contains("grzejnik")
                || normalized.contains("ogrzew")
                || normalizedWithBoundaries.contains(" c o ")
                || normalized.startsWith("co ") -> "Ogrzewanie"
            normalized.contains("domofon") -> "Domofon"
            normalized.contains("zamek") || normalized.contains("drzwi") -> "Zamek / drzwi"
            normalized.contains("gaz") -> "Instalacja gazowa"
            normalized.contains("prad")
                || normalized.contains("zasil")
                || normalized.contains("elektr") -> "Instalacja elektryczna"
            normalized.contains("szyba") || normalized.contains("okno") -> "Szyba / okno"
            normalized.contains("dach") || normalized.contains("rynna") -> "Dach / rynna"
            normalized.contains("winda") -> "Winda"
            else -> ""
        }
    }

    private fun orderTitleLookupText(value: String): String {
        // "Ciepła Woda!" becomes "ciepla woda". Only lower-case accented letters are mapped, which
        // is enough because the text is lower-cased first.
        return compactOrderTitleLine(value)
            .lowercase(Locale.ROOT)
            .replace('ą', 'a')
            .replace('ć', 'c')
            .replace('ę', 'e')
            .replace('ł', 'l')
            .replace('ń', 'n')
            .replace('ó', 'o')
            .replace('ś', 's')
            .replace('ź', 'z')
            .replace('ż', 'z')
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun normalizeManualOrderCategory(rawTitle: String): String {
        // Only exact category words match, ignoring case and outer spaces: "Hydraulika" gives
        // HYDRAULIKA, and any free-text title gives INNE.
        return when (rawTitle.trim().lowercase(Locale.ROOT)) {
            "hydraulika" -> "HYDRAULIKA"
            "elektryka" -> "ELEKTRYKA"
            "budowlane" -> "BUDOWLANE"
            "kanalizacja" -> "KANALIZACJA"
            "gaz" -> "GAZ"
            "inne" -> "INNE"
            else -> "INNE"
        }
    }

    private fun normalizeSettlementType(rawValue: String): String {
        // Examples: "Zarządca" contains "zarz" and gives ZARZADCA; "prywatnie" gives PRYWATNIE;
        // "pogotowie" and "" give WSPOLNOTA; any other value is upper-cased, so "inne" becomes
        // "INNE".
        val normalized = rawValue.trim().lowercase(Locale.ROOT)
        return when {
            normalized.contains("zarz") -> "ZARZADCA"
            normalized == "prywatne" || normalized == "prywatnie" || normalized == "lokal prywatny" -> "PRYWATNIE"
            normalized == "firma" || normalized == "firma zewn?trzna" || normalized == "firma zewnetrzna" -> "FIRMA"
            normalized == "adm" || normalized == "administracja" || normalized == "pogotowie" -> "WSPOLNOTA"
            normalized == "wspólnota" || normalized == "wspolnota" -> "WSPOLNOTA"
            else -> rawValue.trim().uppercase(Locale.ROOT).ifBlank { "WSPOLNOTA" }
        }
    }

    private fun resolveBuildingBillingMode(rawValue: String): String {
        // Accepts Polish and English spellings of three modes: "w_ryczalcie" gives RYCZALT, and
        // "extra_paid" gives POZA_RYCZALTEM. Blank or unknown text gives DO_USTALENIA.
        val normalized = rawValue.trim().uppercase(Locale.ROOT)
        return when (normalized) {
            "RYCZALT", "W_RYCZALCIE", "INCLUDED_RYCZALT", "INCLUDED_IN_FLAT_RATE" -> "RYCZALT"
            "POZA_RYCZALTEM", "NIE_RYCZALT", "EXTRA_PAID", "ODPLATNE" -> "POZA_RYCZALTEM"
            "BRAK_POGOTOWIA", "NO_EMERGENCY" -> "BRAK_POGOTOWIA"
            else -> "DO_USTALENIA"
        }
    }

    private fun resolveServiceChannel(
        settlementType: String,
        emergencyOperator: String,
        managerName: String,
    ): String {
        // Private orders always use PRIVATE_EMERGENCY. Otherwise the upper-cased operator text is
        // checked for ADM first, then for two other markers, then for any text at all. Without an
        // operator, a building with a manager gets MANAGER_BUILDING and one without gets
        // UNASSIGNED_BUILDING. "adm serwis" gives ADM_EMERGENCY.
        if (settlementType == "PRYWATNIE") return "PRIVATE_EMERGENCY"
        val normalizedOperator = emergencyOperator.trim().uppercase(Locale.ROOT)
        return when {
            normalizedOperator.contains("ADM") -> "ADM_EMERGENCY"
            normalizedOperator.contains("PUH") || normalizedOperator.contains("HALOT") -> "PUH_HALOT"
            normalizedOperator.isNotBlank() -> "OTHER_MANAGER_EMERGENCY"
            managerName.trim().isNotBlank() -> "MANAGER_BUILDING"
            else -> "UNASSIGNED_BUILDING"
        }
    }

    private fun resolveBillingScope(
        settlementType: String,
        buildingBillingMode: String,
    ): String {
        // Private settlement wins over the building's mode; DO_USTALENIA and any unknown mode give
        // TO_DECIDE.
        return when {
            settlementType == "PRYWATNIE" -> "PRIVATE"
            buildingBillingMode == "RYCZALT" -> "INCLUDED_RYCZALT"
            buildingBillingMode == "POZA_RYCZALTEM" -> "OUTSIDE_RYCZALT"
            buildingBillingMode == "BRAK_POGOTOWIA" -> "NO_EMERGENCY_CONTRACT"
            else -> "TO_DECIDE"
        }
    }

    private fun normalizeContactPhones(rawValue: String): String {
        // "600 100 200, 600  100 200;  " gives "600 100 200": split, trimmed, inner spaces
        // collapsed, the duplicate removed.
        return rawValue
            .split('\n', ',', ';')
            .map(String::trim)
            .filter(String::isNotBlank)
            .map { value -> value.replace(Regex("\\s+"), " ").trim() }
            .distinct()
            .joinToString("\n")
    }

    private fun resolveBuildingAddressParts(building: BuildingItem): AddressParts {
        // Registry street and number win when both are set, together with the registry local
        // number; otherwise the address text is parsed.
        val registryStreet = building.registry.street.trim()
        val registryNumber = building.registry.buildingNumber.trim()
        if (registryStreet.isNotBlank() && registryNumber.isNotBlank()) {
            return AddressParts(
                street = registryStreet,
                buildingNumber = registryNumber,
                localNumber = building.registry.localNumber.trim(),
            )
        }
        return parseAddressParts(building.address)
    }

    private fun ensureReviewItemsCacheColumns(db: SQLiteDatabase) {
        // Adds two review cache columns that older database files lack.
        ensureTextColumn(db, "review_items_cache", "work_done")
        ensureTextColumn(db, "review_items_cache", "cash_collected")
    }

    private fun ensureOrdersWorkflowColumns(db: SQLiteDatabase) {
        // Brings an older orders table up to the column set this class reads and writes. Each
        // missing column is added with an empty text, 0 or 0.0 default, so existing rows get those
        // values.
        val table = "orders"
        ensureTextColumn(db, table, "external_order_id")
        ensureTextColumn(db, table, "record_state")
        ensureTextColumn(db, table, "address_snapshot")
        ensureTextColumn(db, table, "street")
        ensureTextColumn(db, table, "building_number")
        ensureTextColumn(db, table, "local_number")
        ensureTextColumn(db, table, "manager_name")
        ensureTextColumn(db, table, "reported_by_name")
        ensureTextColumn(db, table, "ownership_scope")
        ensureTextColumn(db, table, "title")
        ensureTextColumn(db, table, "description")
        ensureTextColumn(db, table, "findings")
        ensureTextColumn(db, table, "place_details")
        ensureTextColumn(db, table, "contact_phone")
        ensureTextColumn(db, table, "building_type")
        ensureTextColumn(db, table, "order_category")
        ensureTextColumn(db, table, "priority")
        ensureTextColumn(db, table, "raw_status")
        ensureTextColumn(db, table, "source_type")
        ensureTextColumn(db, table, "order_type")
        ensureTextColumn(db, table, "parent_order_id")
        ensureIntegerColumn(db, table, "force_invoice")
        ensureTextColumn(db, table, "source_sheet")
        ensureTextColumn(db, table, "visibility_scope")
        ensureTextColumn(db, table, "planned_start_at")
        ensureTextColumn(db, table, "planned_end_at")
        ensureTextColumn(db, table, "actual_start_at")
        ensureTextColumn(db, table, "actual_end_at")
        ensureTextColumn(db, table, "running_time_text")
        ensureTextColumn(db, table, "rides_text")
        ensureTextColumn(db, table, "planned_time_text")
        ensureTextColumn(db, table, "final_time_text")
        ensureTextColumn(db, table, "working_material_text")
        ensureTextColumn(db, table, "planned_material_text")
        ensureTextColumn(db, table, "actual_material_text")
        ensureTextColumn(db, table, "actual_work_text")
        ensureTextColumn(db, table, "notes_text")
        ensureTextColumn(db, table, "reminder_text")
        ensureTextColumn(db, table, "settlement_type")
        ensureTextColumn(db, table, "net_price_text")
        ensureTextColumn(db, table, "planned_net_price_text")
        ensureRealColumn(db, table, "planned_cost")
        ensureRealColumn(db, table, "actual_cost")
        ensureTextColumn(db, table, "settlement_status")
        ensureTextColumn(db, table, "invoice_status")
        ensureIntegerColumn(db, table, "requires_review")
        ensureIntegerColumn(db, table, "conflict_flag")
        ensureIntegerColumn(db, table, "to_verify_flag")
        ensureTextColumn(db, table, "created_at")
        ensureTextColumn(db, table, "updated_at")
        ensureTextColumn(db, table, "closed_at")
        ensureTextColumn(db, table, "reopened_at")
        ensureIntegerColumn(db, table, "reopen_count")
        ensureTextColumn(db, table, "workflow_status_code")
        ensureIntegerColumn(db, table, "worker_approved")
        ensureTextColumn(db, table, "worker_approved_by")
        ensureTextColumn(db, table, "worker_approved_at")
        ensureIntegerColumn(db, table, "manager_approved")
        ensureTextColumn(db, table, "manager_approved_by")
        ensureTextColumn(db, table, "manager_approved_at")
        ensureIntegerColumn(db, table, "admin_approved")
        ensureTextColumn(db, table, "admin_approved_by")
        ensureTextColumn(db, table, "admin_approved_at")
        ensureIntegerColumn(db, table, "invoice_approved")
        ensureTextColumn(db, table, "invoice_approved_by")
        ensureTextColumn(db, table, "invoice_approved_at")
        ensureTextColumn(db, table, "workflow_history_json")
    }

    private fun ensureTextColumn(db: SQLiteDatabase, table: String, column: String) {
        if (hasColumn(db, table, column)) return
        // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given, hence the
        // DEFAULT on each of these statements.
        db.execSQL("ALTER TABLE $table ADD COLUMN $column TEXT NOT NULL DEFAULT ''")
    }

    private fun ensureIntegerColumn(db: SQLiteDatabase, table: String, column: String) {
        if (hasColumn(db, table, column)) return
        db.execSQL("ALTER TABLE $table ADD COLUMN $column INTEGER NOT NULL DEFAULT 0")
    }

    private fun ensureRealColumn(db: SQLiteDatabase, table: String, column: String) {
        if (hasColumn(db, table, column)) return
        db.execSQL("ALTER TABLE $table ADD COLUMN $column REAL NOT NULL DEFAULT 0")
    }

    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean {
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            while (cursor.moveToNext()) {
                val current = cursor.getString(cursor.getColumnIndexOrThrow("name")).orEmpty()
                if (current.equals(column, ignoreCase = true)) return true
            }
        }
        return false
    }

    private fun normalizeAdminStepKey(value: String): String {
        // Trims, lower-cases with the root locale, maps Polish accented letters to ASCII and
        // collapses whitespace: " Wyślij  ofertę" becomes "wyslij oferte".
        return value.trim()
            .lowercase(Locale.ROOT)
            .replace("ą", "a")
            .replace("ć", "c")
            .replace("ę", "e")
            .replace("ł", "l")
            .replace("ń", "n")
            .replace("Ął", "o")
            .replace("ó", "o")
            .replace("ś", "s")
            .replace("Ĺş", "z")
            .replace("ź", "z")
            .replace("ż", "z")
            .replace(Regex("\\s+"), " ")
    }

    // Helpers that read and write hidden review file names and forced-closed order ids in shared
    // preferences, and helpers that insert order notes, assignments, time logs and materials into
    // the local database.
    private fun hiddenReviewFileNames(): Set<String> =
        localPrefs.getStringSet(KEY_HIDDEN_REVIEW_FILES, emptySet())
            .orEmpty()
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .toSet()

    /**
     * A trimmed, blank-free copy of the stored set; changing it does not touch preferences.
     */
    private fun forcedClosedOrderIds(): Set<String> =
        localPrefs.getStringSet(KEY_FORCED_CLOSED_ORDERS, emptySet())
            .orEmpty()
            .mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .toSet()

    private fun rememberForcedClosedOrderId(orderSystemId: String) {
        val normalized = orderSystemId.trim()
        if (normalized.isBlank()) return
        // A new set is written only when the id was absent. The copy is needed because a set
        // returned by getStringSet must not be modified.
        val ids = forcedClosedOrderIds().toMutableSet()
        if (ids.add(normalized)) {
            localPrefs.edit().putStringSet(KEY_FORCED_CLOSED_ORDERS, ids).apply()
        }
    }

    private fun forgetForcedClosedOrderId(orderSystemId: String) {
        val normalized = orderSystemId.trim()
        if (normalized.isBlank()) return
        // A new set is written only when the id was present. Removing it lets later imports use
        // the server's status again.
        val ids = forcedClosedOrderIds().toMutableSet()
        if (ids.remove(normalized)) {
            localPrefs.edit().putStringSet(KEY_FORCED_CLOSED_ORDERS, ids).apply()
        }
    }

    private fun rememberHiddenReviewFileName(fileName: String) {
        val normalized = fileName.trim()
        if (normalized.isBlank()) return
        // The hidden list only grows; no method here removes a name, and only
        // recreateLocalDatabase clears it.
        val hidden = hiddenReviewFileNames().toMutableSet()
        if (hidden.add(normalized)) {
            localPrefs.edit().putStringSet(KEY_HIDDEN_REVIEW_FILES, hidden).apply()
        }
    }

    private fun saveOrderNote(
        db: SQLiteDatabase,
        orderId: String,
        authorUserId: String,
        submittedRole: String,
        content: String,
        createdAt: String
    ): String? {
        val normalized = content.trim()
        if (normalized.isBlank()) return null
        // The note id is built from order, time and text, so saving the same text at the same
        // timestamp twice leaves one row. note_type holds the submitter's role, TECHNICIAN when
        // blank, and visibility is always INTERNAL.
        val id = StableIds.entity("order-note", orderId, createdAt, normalized)
        val values = ContentValues().apply {
            put("note_id", id)
            put("order_id", orderId)
            put("author_user_id", authorUserId)
            put("note_type", submittedRole.ifBlank { "TECHNICIAN" })
            put("note_text", normalized)
            put("created_at", createdAt)
            put("visibility_scope", "INTERNAL")
        }
        db.insertWithOnConflict("order_notes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    private fun saveOrderAssignment(
        db: SQLiteDatabase,
        orderId: String,
        technicianId: String?,
        assignedByUserId: String?,
        assignedAt: String,
        createdAt: String
    ): String? {
        if (technicianId.isNullOrBlank()) return null
        // The id is built from order, technician and creation time, so those three values always
        // map to one row. Repeated imports of an open order with the same report time keep a
        // single assignment for the server's technician.
        val id = StableIds.entity("assignment", orderId, technicianId, createdAt)
        val values = ContentValues().apply {
            put("assignment_id", id)
            put("order_id", orderId)
            put("technician_id", technicianId)
            put("assignment_role", "MAIN_TECHNICIAN")
            put("assigned_at", assignedAt)
            put("assigned_by_user_id", assignedByUserId)
            put("created_at", createdAt)
            put("accepted_at", "")
            put("started_at", "")
            put("finished_at", "")
            put("notes", "")
        }
        db.insertWithOnConflict("order_assignments", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    private fun saveOrderTimeLog(
        db: SQLiteDatabase,
        orderId: String,
        technicianId: String?,
        workingTime: String,
        numberOfPeople: Int,
        createdAt: String
    ): String? {
        val normalized = workingTime.trim()
        if (normalized.isBlank()) return null
        // The id is built from order, time and text. work_date is the creation timestamp, and the
        // minute fields stay 0 because only the free text is kept.
        val id = StableIds.entity("time-log", orderId, createdAt, normalized)
        val values = ContentValues().apply {
            put("time_log_id", id)
            put("order_id", orderId)
            put("technician_id", technicianId)
            put("work_date", createdAt)
            put("working_time_text", normalized)
            put("planned_minutes", 0)
            put("actual_minutes", 0)
            put("travel_minutes", 0)
            put("travel_people_count", numberOfPeople.coerceAtLeast(1))
            put("location_notes", "")
            put("work_notes", "")
            put("created_at", createdAt)
        }
        db.insertWithOnConflict("order_time_logs", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

    private fun saveOrderMaterial(
        db: SQLiteDatabase,
        orderId: String,
        technicianId: String?,
        materialName: String,
        quantity: String,
        unit: String,
        createdAt: String
    ): String? {
        val normalized = materialName.trim()
        if (normalized.isBlank()) return null
        // The id is built from order, time and name. Only the free-text name is kept, with
        // quantity and unit as given, material_id NULL and all amounts 0.0.
        val id = StableIds.entity("order-material", orderId, createdAt, normalized)
        val values = ContentValues().apply {
            put("order_material_id", id)
            put("order_id", orderId)
            put("material_id", null as String?)
            put("technician_id", technicianId)
            put("material_name_text", normalized)
            put("quantity_text", quantity)
            put("unit_text", unit)
            put("planned_quantity", 0.0)
            put("actual_quantity", 0.0)
            put("planned_cost", 0.0)
            put("actual_cost", 0.0)
            put("added_at", createdAt)
            put("created_at", createdAt)
            put("notes", "")
        }
        db.insertWithOnConflict("order_materials", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return id
    }

}
