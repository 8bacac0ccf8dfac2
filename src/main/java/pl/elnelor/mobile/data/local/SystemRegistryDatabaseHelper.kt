/*
 * Opens the app's local SQLite registry at schema version 15, turns on foreign key enforcement for
 * each connection, and on first creation builds the schema from SystemRegistryContract and seeds
 * the core order statuses. An upgrade from below version 8 drops the listed tables and rebuilds
 * from scratch. From version 8 onward, each version gate applies its own step in ascending order,
 * so a move from 9 to 15 runs the steps for 10 through 15. The steps create the pending sync
 * table, add columns to orders or buildings, or delete cached order rows.
 */
package pl.elnelor.mobile.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SystemRegistryDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    "elnelor_registry.db",
    null,
    15
) {
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLiteOpenHelper calls onConfigure before onCreate and onUpgrade, so foreign keys are
        // already enforced while the schema is built or migrated.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The statuses table must exist before seeding, so the contract's statements run first.
        SystemRegistryContract.createStatements.forEach(db::execSQL)
        seedCoreStatuses(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Schemas older than version 8 are rebuilt from scratch; newer ones migrate step by step.
        if (oldVersion < 8) {
            // Every DROP uses IF EXISTS, so tables absent from an old schema are skipped; all
            // local rows in these tables are lost and the schema then comes entirely from
            // onCreate.
            listOf(
                "review_items_cache",
                "access_scopes",
                "audit_log",
                "order_quotes",
                "attachments",
                "building_contacts",
                "user_activity_log",
                "order_notes",
                "order_materials",
                "materials",
                "order_time_logs",
                "order_assignments",
                "orders",
                "statuses",
                "technicians",
                "users",
                "buildings",
                "managers"
            ).forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
            onCreate(db)
            // Returning keeps the incremental steps below from running against the schema onCreate
            // has just built.
            return
        }
        // Each gate fires only when the upgrade crosses that version; for example, 10 to 15 skips
        // the blocks for 9 and 10 and runs those for 11 through 15.
        if (oldVersion < 9 && newVersion >= 9) {
            createPendingSyncSchema(db)
        }
        if (oldVersion < 10 && newVersion >= 10) {
            addOrderReopenSchema(db)
        }
        if (oldVersion < 11 && newVersion >= 11) {
            addOrderWorkflowSchema(db)
        }
        if (oldVersion < 12 && newVersion >= 12) {
            clearOrderCachesForNewOperationalDatabase(db)
        }
        if (oldVersion < 13 && newVersion >= 13) {
            clearVolatileOrderCacheForServerTruth(db)
        }
        if (oldVersion < 14 && newVersion >= 14) {
            addOrderVisibilitySchema(db)
            // A move from 12 to 14 runs this clear twice, once for 13 and once here; the second
            // pass deletes from tables that are already empty.
            clearVolatileOrderCacheForServerTruth(db)
        }
        if (oldVersion < 15 && newVersion >= 15) {
            addBuildingEmergencyBillingSchema(db)
        }
    }

    /**
     * This differs from clearVolatileOrderCacheForServerTruth only by also emptying
     * pending_sync_actions, so queued unsent actions are discarded. That table exists here because
     * the version 9 step runs first on any upgrade from 8.
     */
    private fun clearOrderCachesForNewOperationalDatabase(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM review_items_cache")
        db.execSQL("DELETE FROM pending_sync_actions")
        db.execSQL("DELETE FROM order_quotes")
        db.execSQL("DELETE FROM attachments")
        db.execSQL("DELETE FROM order_notes")
        db.execSQL("DELETE FROM order_materials")
        db.execSQL("DELETE FROM order_time_logs")
        db.execSQL("DELETE FROM order_assignments")
        db.execSQL("DELETE FROM orders")
    }

    /**
     * Child tables are emptied before orders, and pending_sync_actions is left untouched, so
     * queued actions survive the cache reset.
     */
    internal fun clearVolatileOrderCacheForServerTruth(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM review_items_cache")
        db.execSQL("DELETE FROM order_quotes")
        db.execSQL("DELETE FROM attachments")
        db.execSQL("DELETE FROM order_notes")
        db.execSQL("DELETE FROM order_materials")
        db.execSQL("DELETE FROM order_time_logs")
        db.execSQL("DELETE FROM order_assignments")
        db.execSQL("DELETE FROM orders")
    }

    internal fun createPendingSyncSchema(db: SQLiteDatabase) {
        // IF NOT EXISTS makes this step a no-op when the table is already present.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS pending_sync_actions (
                action_id TEXT PRIMARY KEY,
                entity_type TEXT NOT NULL DEFAULT '',
                entity_id TEXT NOT NULL DEFAULT '',
                action_type TEXT NOT NULL DEFAULT '',
                payload_json TEXT NOT NULL DEFAULT '',
                sync_status TEXT NOT NULL DEFAULT 'PENDING',
                last_error TEXT NOT NULL DEFAULT '',
                attempt_count INTEGER NOT NULL DEFAULT 0,
                remote_ref TEXT NOT NULL DEFAULT '',
                created_at TEXT NOT NULL DEFAULT '',
                updated_at TEXT NOT NULL DEFAULT '',
                acknowledged_at TEXT NOT NULL DEFAULT ''
            )
            """.trimIndent()
        )
        // This composite index serves filters on sync_status alone or together with entity_type
        // and entity_id; the next one serves lookups by entity_id, optionally with action_type.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_sync_status_entity ON pending_sync_actions(sync_status, entity_type, entity_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_sync_entity_action ON pending_sync_actions(entity_id, action_type)")
    }

    internal fun addOrderReopenSchema(db: SQLiteDatabase) {
        // SQLite requires a non-null default when ADD COLUMN is declared NOT NULL, so existing
        // rows get '' or 0. ADD COLUMN also fails if the column already exists, so each step must
        // run once.
        db.execSQL("ALTER TABLE orders ADD COLUMN reopened_at TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN reopen_count INTEGER NOT NULL DEFAULT 0")
    }

    internal fun addOrderVisibilitySchema(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE orders ADD COLUMN visibility_scope TEXT NOT NULL DEFAULT ''")
    }

    internal fun addBuildingEmergencyBillingSchema(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE buildings ADD COLUMN emergency_billing_mode TEXT NOT NULL DEFAULT ''")
    }

    internal fun addOrderWorkflowSchema(db: SQLiteDatabase) {
        // Each approval role gets the same three columns: a 0/1 flag, who approved and when, all
        // starting empty.
        db.execSQL("ALTER TABLE orders ADD COLUMN workflow_status_code TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN worker_approved INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE orders ADD COLUMN worker_approved_by TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN worker_approved_at TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN manager_approved INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE orders ADD COLUMN manager_approved_by TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN manager_approved_at TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN admin_approved INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE orders ADD COLUMN admin_approved_by TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN admin_approved_at TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN invoice_approved INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE orders ADD COLUMN invoice_approved_by TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN invoice_approved_at TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE orders ADD COLUMN workflow_history_json TEXT NOT NULL DEFAULT ''")
    }

    private fun seedCoreStatuses(db: SQLiteDatabase) {
        // INSERT OR REPLACE overwrites any row that conflicts on a unique key instead of failing.
        // Sort values step by 10, from 10 to 60, and every seeded status is stored with group CORE
        // and active_status 1.
        listOf(
            Triple("NOWE", "NOWE", 10),
            Triple("W_TRAKCIE", "W TRAKCIE", 20),
            Triple("WYKONANY_WYCINEK", "WYKONANY WYCIĘTEK", 30),
            Triple("DO_SCALENIA", "DO SCALENIA", 40),
            Triple("DO_SPRAWDZENIA", "DO SPRAWDZENIA", 50),
            Triple("ZAMKNIETE", "ZAMKNIĘTE", 60)
        ).forEach { (code, name, sort) ->
            db.execSQL(
                """
                INSERT OR REPLACE INTO statuses (
                    status_code,
                    status_name,
                    status_group,
                    active_status,
                    sort_order
                ) VALUES (?, ?, 'CORE', 1, ?)
                """.trimIndent(),
                arrayOf<Any>(code, name, sort)
            )
        }
    }
}
