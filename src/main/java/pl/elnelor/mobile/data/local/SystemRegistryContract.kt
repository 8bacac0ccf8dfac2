/*
 * Holds the fixed description of the app's local SQLite registry: a database file name, a version
 * number, the table names, and the DDL that builds every table and index. Tables gives other code
 * stable names to use in queries, while createStatements holds the matching CREATE TABLE and
 * CREATE INDEX text, which spells the same names out literally. The list is meant to run front to
 * back, with all tables first and then their indexes. Nothing here changes at runtime: every value
 * is a constant or a read-only list built once.
 */
package pl.elnelor.mobile.data.local

/**
 * A singleton with no behaviour. Its const members are inlined where they are used, and
 * createStatements is built when the object is first initialised and then shared by every caller.
 */
object SystemRegistryContract {
    /**
     * A bare file name with no directory part, so where the file ends up is decided by whatever
     * code opens it.
     */
    const val DATABASE_NAME: String = "elnelor_registry.db"
    /**
     * Nothing in createStatements reads this number. Because every CREATE uses IF NOT EXISTS,
     * editing a column list in a CREATE TABLE string has no effect on a database that already has
     * that table. Such a change only shows up in new databases unless separate ALTER statements
     * are run.
     */
    const val DATABASE_VERSION: Int = 15

    /**
     * Each value must match, character for character, the name in its CREATE TABLE string, because
     * the SQL does not use these constants. Renaming one side alone makes queries built from these
     * names miss the real table. The order here differs from the creation order in
     * createStatements, so nothing should depend on it.
     */
    object Tables {
        /**
         * Managers are keyed by text manager_id, and only manager_name is required. The other text
         * columns default to an empty string and active_status defaults to 1. Buildings, orders
         * and access_scopes point at manager_id.
         */
        const val MANAGERS: String = "managers"
        /**
         * Only address_full is required. The address is also split into street, building_number
         * and local_number, which are indexed together for lookups by parts. manager_id is a
         * nullable foreign key, and manager_name is stored as its own text, so it can differ from
         * the managers row.
         */
        const val BUILDINGS: String = "buildings"
        /**
         * Phone numbers tied to an address. building_id may be NULL, so a contact can exist with
         * only the copied address text. Two indexes support lookups by (building_id, local_number)
         * and by the street, building number and local number triple.
         */
        const val BUILDING_CONTACTS: String = "building_contacts"
        /**
         * login is NOT NULL UNIQUE, so a second user with the same login fails to insert.
         * role_code is required and has no default, so an insert that omits it fails too.
         */
        const val USERS: String = "users"
        /**
         * user_id is NOT NULL UNIQUE, so each user has at most one technician row.
         * default_hour_rate is a REAL that starts at 0 when it is not given.
         */
        const val TECHNICIANS: String = "technicians"
        /**
         * A lookup of status codes. status_group defaults to 'CORE' and sort_order to 0, so rows
         * that never set sort_order tie with each other. orders.current_status_code references
         * status_code, so when foreign keys are enforced an order cannot carry a code missing from
         * this table.
         */
        const val STATUSES: String = "statuses"
        /**
         * The widest table. current_status_code is its only required column without a default;
         * almost everything else defaults to an empty string or 0. Many *_text columns keep free
         * text beside numeric planned_cost and actual_cost. Four approval stages (worker, manager,
         * admin, invoice) each have a 0/1 flag plus by and at text. parent_order_id is NOT NULL
         * with default '' and is not a foreign key, so an order without a parent stores an empty
         * string, not NULL.
         */
        const val ORDERS: String = "orders"
        /**
         * Links orders to technicians. Both ids are required, and deleting an order cascades to
         * its assignments when foreign keys are enforced. assignment_role defaults to
         * 'MAIN_TECHNICIAN'. No unique constraint covers the (order_id, technician_id) pair, so
         * the schema allows the same technician twice on one order.
         */
        const val ORDER_ASSIGNMENTS: String = "order_assignments"
        /**
         * Time entries per order, removed with the order by cascade. technician_id may be NULL.
         * The three minute counts default to 0, but travel_people_count defaults to 1, so a row
         * without it counts one traveller. working_time_text keeps free text beside the integer
         * minutes.
         */
        const val ORDER_TIME_LOGS: String = "order_time_logs"
        /**
         * A catalogue of materials. Only material_name is required. material_code has no UNIQUE
         * constraint, so two rows may share one code, and default_cost starts at 0.
         */
        const val MATERIALS: String = "materials"
        /**
         * Materials used on an order. material_id is nullable, so a line can be pure free text in
         * material_name_text, quantity_text and unit_text. Numeric planned and actual quantities
         * and costs default to 0 beside that text. Rows are removed with their order by cascade.
         */
        const val ORDER_MATERIALS: String = "order_materials"
        /**
         * note_type defaults to 'SYSTEM' and visibility_scope to 'INTERNAL', so a note inserted
         * without them is an internal system note. author_user_id may be NULL. Notes are removed
         * with their order by cascade.
         */
        const val ORDER_NOTES: String = "order_notes"
        /**
         * file_name and file_path are both required. attachment_category defaults to 'PHOTO', and
         * visible_to_manager defaults to 0, so new attachments start with that flag off unless the
         * insert sets it. Rows are removed with their order by cascade.
         */
        const val ATTACHMENTS: String = "attachments"
        /**
         * quote_status starts as 'DRAFT'. estimated_total_cost is a stored column that the schema
         * does not derive from the other two estimates. For example, material 120 and work 80 sit
         * beside whatever total was written, and the schema does not force it to 200.
         */
        const val ORDER_QUOTES: String = "order_quotes"
        /**
         * Audit rows name their subject through entity_type and entity_id, which have no foreign
         * key and are indexed together. Rows are not cascaded, so they stay after the entity they
         * describe is deleted. Old and new values are kept as text, and source_type defaults to
         * 'SYSTEM'.
         */
        const val AUDIT_LOG: String = "audit_log"
        /**
         * Per-user permission rows. scope_type defaults to 'OWN_ORDERS'. can_view defaults to 1,
         * while can_edit, can_review and can_close default to 0, so a bare row grants viewing
         * only. manager_id and building_id are nullable foreign keys that narrow the scope when
         * set.
         */
        const val ACCESS_SCOPES: String = "access_scopes"
        /**
         * Keyed by file_name rather than by order, so one cached item exists per file name.
         * order_id is plain text defaulting to '' with no foreign key, indexed for lookups by
         * order. Every column is text, including working_time and cash_collected.
         */
        const val REVIEW_ITEMS_CACHE: String = "review_items_cache"
        /**
         * Keeps login, name and role as copied text with no foreign key to users, so entries
         * survive user changes. The two indexes put created_at DESC after user_login or
         * screen_name for newest-first reads per login or screen. Because created_at is text, that
         * order is chronological only when the stored format sorts that way as a string.
         */
        const val USER_ACTIVITY_LOG: String = "user_activity_log"
        /**
         * A queue of outgoing changes. sync_status starts as 'PENDING' and attempt_count as 0.
         * There are no foreign keys, so entries outlive their entity. The indexes cover lookups by
         * (sync_status, entity_type, entity_id) and by (entity_id, action_type).
         */
        const val PENDING_SYNC_ACTIONS: String = "pending_sync_actions"
    }

    /**
     * The order matters: every CREATE TABLE comes before the CREATE INDEX statements, because an
     * index cannot be made on a table that does not exist yet. Each entry is a single statement,
     * and trimIndent strips the shared leading spaces of the multi-line ones. IF NOT EXISTS lets
     * the whole list run again on an existing database without errors, but it also never changes
     * existing tables. The declared foreign keys and ON DELETE CASCADE clauses take effect in
     * SQLite only on connections with foreign key enforcement turned on.
     */
    val createStatements: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS managers (
            manager_id TEXT PRIMARY KEY,
            manager_name TEXT NOT NULL,
            manager_type TEXT NOT NULL DEFAULT '',
            tax_id TEXT NOT NULL DEFAULT '',
            contact_email TEXT NOT NULL DEFAULT '',
            contact_phone TEXT NOT NULL DEFAULT '',
            notes TEXT NOT NULL DEFAULT '',
            active_status INTEGER NOT NULL DEFAULT 1
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS buildings (
            building_id TEXT PRIMARY KEY,
            lp TEXT NOT NULL DEFAULT '',
            address_full TEXT NOT NULL,
            street TEXT NOT NULL DEFAULT '',
            building_number TEXT NOT NULL DEFAULT '',
            local_number TEXT NOT NULL DEFAULT '',
            city TEXT NOT NULL DEFAULT '',
            postal_code TEXT NOT NULL DEFAULT '',
            manager_id TEXT,
            manager_name TEXT NOT NULL DEFAULT '',
            branch TEXT NOT NULL DEFAULT '',
            custom_name TEXT NOT NULL DEFAULT '',
            administrator_name TEXT NOT NULL DEFAULT '',
            emergency_operator TEXT NOT NULL DEFAULT '',
            emergency_billing_mode TEXT NOT NULL DEFAULT '',
            building_type TEXT NOT NULL DEFAULT '',
            active_status INTEGER NOT NULL DEFAULT 1,
            notes TEXT NOT NULL DEFAULT '',
            created_at TEXT NOT NULL DEFAULT '',
            updated_at TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (manager_id) REFERENCES managers(manager_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS users (
            user_id TEXT PRIMARY KEY,
            login TEXT NOT NULL UNIQUE,
            full_name TEXT NOT NULL,
            email TEXT NOT NULL DEFAULT '',
            phone TEXT NOT NULL DEFAULT '',
            role_code TEXT NOT NULL,
            active_status INTEGER NOT NULL DEFAULT 1,
            created_at TEXT NOT NULL DEFAULT '',
            updated_at TEXT NOT NULL DEFAULT ''
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS technicians (
            technician_id TEXT PRIMARY KEY,
            user_id TEXT NOT NULL UNIQUE,
            short_name TEXT NOT NULL DEFAULT '',
            specialization TEXT NOT NULL DEFAULT '',
            active_status INTEGER NOT NULL DEFAULT 1,
            default_hour_rate REAL NOT NULL DEFAULT 0,
            notes TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (user_id) REFERENCES users(user_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS statuses (
            status_code TEXT PRIMARY KEY,
            status_name TEXT NOT NULL,
            status_group TEXT NOT NULL DEFAULT 'CORE',
            active_status INTEGER NOT NULL DEFAULT 1,
            sort_order INTEGER NOT NULL DEFAULT 0
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS orders (
            order_id TEXT PRIMARY KEY,
            external_order_id TEXT NOT NULL DEFAULT '',
            record_state TEXT NOT NULL DEFAULT '',
            building_id TEXT,
            address_snapshot TEXT NOT NULL DEFAULT '',
            street TEXT NOT NULL DEFAULT '',
            building_number TEXT NOT NULL DEFAULT '',
            local_number TEXT NOT NULL DEFAULT '',
            manager_id TEXT,
            manager_name TEXT NOT NULL DEFAULT '',
            reported_by_user_id TEXT,
            reported_by_name TEXT NOT NULL DEFAULT '',
            created_by_user_id TEXT,
            ownership_scope TEXT NOT NULL DEFAULT 'UNSPECIFIED',
            title TEXT NOT NULL DEFAULT '',
            description TEXT NOT NULL DEFAULT '',
            findings TEXT NOT NULL DEFAULT '',
            place_details TEXT NOT NULL DEFAULT '',
            contact_phone TEXT NOT NULL DEFAULT '',
            building_type TEXT NOT NULL DEFAULT '',
            order_category TEXT NOT NULL DEFAULT '',
            priority TEXT NOT NULL DEFAULT '',
            current_status_code TEXT NOT NULL,
            raw_status TEXT NOT NULL DEFAULT '',
            source_type TEXT NOT NULL DEFAULT 'IMPORT_EXCEL',
            order_type TEXT NOT NULL DEFAULT 'STANDARD',
            parent_order_id TEXT NOT NULL DEFAULT '',
            force_invoice INTEGER NOT NULL DEFAULT 0,
            source_sheet TEXT NOT NULL DEFAULT '',
            visibility_scope TEXT NOT NULL DEFAULT '',
            planned_start_at TEXT NOT NULL DEFAULT '',
            planned_end_at TEXT NOT NULL DEFAULT '',
            actual_start_at TEXT NOT NULL DEFAULT '',
            actual_end_at TEXT NOT NULL DEFAULT '',
            running_time_text TEXT NOT NULL DEFAULT '',
            rides_text TEXT NOT NULL DEFAULT '',
            planned_time_text TEXT NOT NULL DEFAULT '',
            final_time_text TEXT NOT NULL DEFAULT '',
            working_material_text TEXT NOT NULL DEFAULT '',
            planned_material_text TEXT NOT NULL DEFAULT '',
            actual_material_text TEXT NOT NULL DEFAULT '',
            actual_work_text TEXT NOT NULL DEFAULT '',
            notes_text TEXT NOT NULL DEFAULT '',
            reminder_text TEXT NOT NULL DEFAULT '',
            settlement_type TEXT NOT NULL DEFAULT '',
            net_price_text TEXT NOT NULL DEFAULT '',
            planned_net_price_text TEXT NOT NULL DEFAULT '',
            planned_cost REAL NOT NULL DEFAULT 0,
            actual_cost REAL NOT NULL DEFAULT 0,
            settlement_status TEXT NOT NULL DEFAULT '',
            invoice_status TEXT NOT NULL DEFAULT '',
            requires_review INTEGER NOT NULL DEFAULT 0,
            conflict_flag INTEGER NOT NULL DEFAULT 0,
            to_verify_flag INTEGER NOT NULL DEFAULT 0,
            created_at TEXT NOT NULL DEFAULT '',
            updated_at TEXT NOT NULL DEFAULT '',
            closed_at TEXT NOT NULL DEFAULT '',
            reopened_at TEXT NOT NULL DEFAULT '',
            reopen_count INTEGER NOT NULL DEFAULT 0,
            workflow_status_code TEXT NOT NULL DEFAULT '',
            worker_approved INTEGER NOT NULL DEFAULT 0,
            worker_approved_by TEXT NOT NULL DEFAULT '',
            worker_approved_at TEXT NOT NULL DEFAULT '',
            manager_approved INTEGER NOT NULL DEFAULT 0,
            manager_approved_by TEXT NOT NULL DEFAULT '',
            manager_approved_at TEXT NOT NULL DEFAULT '',
            admin_approved INTEGER NOT NULL DEFAULT 0,
            admin_approved_by TEXT NOT NULL DEFAULT '',
            admin_approved_at TEXT NOT NULL DEFAULT '',
            invoice_approved INTEGER NOT NULL DEFAULT 0,
            invoice_approved_by TEXT NOT NULL DEFAULT '',
            invoice_approved_at TEXT NOT NULL DEFAULT '',
            workflow_history_json TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (building_id) REFERENCES buildings(building_id),
            FOREIGN KEY (manager_id) REFERENCES managers(manager_id),
            FOREIGN KEY (reported_by_user_id) REFERENCES users(user_id),
            FOREIGN KEY (created_by_user_id) REFERENCES users(user_id),
            FOREIGN KEY (current_status_code) REFERENCES statuses(status_code)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS order_assignments (
            assignment_id TEXT PRIMARY KEY,
            order_id TEXT NOT NULL,
            technician_id TEXT NOT NULL,
            assignment_role TEXT NOT NULL DEFAULT 'MAIN_TECHNICIAN',
            assigned_at TEXT NOT NULL DEFAULT '',
            assigned_by_user_id TEXT,
            created_at TEXT NOT NULL DEFAULT '',
            accepted_at TEXT NOT NULL DEFAULT '',
            started_at TEXT NOT NULL DEFAULT '',
            finished_at TEXT NOT NULL DEFAULT '',
            notes TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (order_id) REFERENCES orders(order_id) ON DELETE CASCADE,
            FOREIGN KEY (technician_id) REFERENCES technicians(technician_id),
            FOREIGN KEY (assigned_by_user_id) REFERENCES users(user_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS order_time_logs (
            time_log_id TEXT PRIMARY KEY,
            order_id TEXT NOT NULL,
            technician_id TEXT,
            work_date TEXT NOT NULL DEFAULT '',
            working_time_text TEXT NOT NULL DEFAULT '',
            planned_minutes INTEGER NOT NULL DEFAULT 0,
            actual_minutes INTEGER NOT NULL DEFAULT 0,
            travel_minutes INTEGER NOT NULL DEFAULT 0,
            travel_people_count INTEGER NOT NULL DEFAULT 1,
            location_notes TEXT NOT NULL DEFAULT '',
            work_notes TEXT NOT NULL DEFAULT '',
            created_at TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (order_id) REFERENCES orders(order_id) ON DELETE CASCADE,
            FOREIGN KEY (technician_id) REFERENCES technicians(technician_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS materials (
            material_id TEXT PRIMARY KEY,
            material_code TEXT NOT NULL DEFAULT '',
            material_name TEXT NOT NULL,
            unit TEXT NOT NULL DEFAULT '',
            default_cost REAL NOT NULL DEFAULT 0,
            active_status INTEGER NOT NULL DEFAULT 1,
            notes TEXT NOT NULL DEFAULT ''
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS order_materials (
            order_material_id TEXT PRIMARY KEY,
            order_id TEXT NOT NULL,
            material_id TEXT,
            technician_id TEXT,
            material_name_text TEXT NOT NULL DEFAULT '',
            quantity_text TEXT NOT NULL DEFAULT '',
            unit_text TEXT NOT NULL DEFAULT '',
            planned_quantity REAL NOT NULL DEFAULT 0,
            actual_quantity REAL NOT NULL DEFAULT 0,
            planned_cost REAL NOT NULL DEFAULT 0,
            actual_cost REAL NOT NULL DEFAULT 0,
            added_at TEXT NOT NULL DEFAULT '',
            created_at TEXT NOT NULL DEFAULT '',
            notes TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (order_id) REFERENCES orders(order_id) ON DELETE CASCADE,
            FOREIGN KEY (material_id) REFERENCES materials(material_id),
            FOREIGN KEY (technician_id) REFERENCES technicians(technician_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS order_notes (
            note_id TEXT PRIMARY KEY,
            order_id TEXT NOT NULL,
            author_user_id TEXT,
            note_type TEXT NOT NULL DEFAULT 'SYSTEM',
            note_text TEXT NOT NULL DEFAULT '',
            created_at TEXT NOT NULL DEFAULT '',
            visibility_scope TEXT NOT NULL DEFAULT 'INTERNAL',
            FOREIGN KEY (order_id) REFERENCES orders(order_id) ON DELETE CASCADE,
            FOREIGN KEY (author_user_id) REFERENCES users(user_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS attachments (
            attachment_id TEXT PRIMARY KEY,
            order_id TEXT NOT NULL,
            uploaded_by_user_id TEXT,
            file_name TEXT NOT NULL,
            file_type TEXT NOT NULL DEFAULT '',
            file_path TEXT NOT NULL,
            attachment_category TEXT NOT NULL DEFAULT 'PHOTO',
            visible_to_manager INTEGER NOT NULL DEFAULT 0,
            created_at TEXT NOT NULL DEFAULT '',
            notes TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (order_id) REFERENCES orders(order_id) ON DELETE CASCADE,
            FOREIGN KEY (uploaded_by_user_id) REFERENCES users(user_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS order_quotes (
            quote_id TEXT PRIMARY KEY,
            order_id TEXT NOT NULL,
            created_by_user_id TEXT,
            quote_status TEXT NOT NULL DEFAULT 'DRAFT',
            estimated_material_cost REAL NOT NULL DEFAULT 0,
            estimated_work_cost REAL NOT NULL DEFAULT 0,
            estimated_total_cost REAL NOT NULL DEFAULT 0,
            approved_by_user_id TEXT,
            approved_at TEXT NOT NULL DEFAULT '',
            notes TEXT NOT NULL DEFAULT '',
            created_at TEXT NOT NULL DEFAULT '',
            updated_at TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (order_id) REFERENCES orders(order_id) ON DELETE CASCADE,
            FOREIGN KEY (created_by_user_id) REFERENCES users(user_id),
            FOREIGN KEY (approved_by_user_id) REFERENCES users(user_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS audit_log (
            audit_id TEXT PRIMARY KEY,
            entity_type TEXT NOT NULL,
            entity_id TEXT NOT NULL,
            field_name TEXT NOT NULL DEFAULT '',
            old_value TEXT NOT NULL DEFAULT '',
            new_value TEXT NOT NULL DEFAULT '',
            changed_by_user_id TEXT,
            changed_at TEXT NOT NULL DEFAULT '',
            change_reason TEXT NOT NULL DEFAULT '',
            source_type TEXT NOT NULL DEFAULT 'SYSTEM',
            FOREIGN KEY (changed_by_user_id) REFERENCES users(user_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS access_scopes (
            access_scope_id TEXT PRIMARY KEY,
            user_id TEXT NOT NULL,
            manager_id TEXT,
            building_id TEXT,
            scope_type TEXT NOT NULL DEFAULT 'OWN_ORDERS',
            can_view INTEGER NOT NULL DEFAULT 1,
            can_edit INTEGER NOT NULL DEFAULT 0,
            can_review INTEGER NOT NULL DEFAULT 0,
            can_close INTEGER NOT NULL DEFAULT 0,
            created_at TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (user_id) REFERENCES users(user_id),
            FOREIGN KEY (manager_id) REFERENCES managers(manager_id),
            FOREIGN KEY (building_id) REFERENCES buildings(building_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS review_items_cache (
            file_name TEXT PRIMARY KEY,
            type TEXT NOT NULL DEFAULT '',
            status TEXT NOT NULL DEFAULT '',
            saved_at TEXT NOT NULL DEFAULT '',
            order_id TEXT NOT NULL DEFAULT '',
            address TEXT NOT NULL DEFAULT '',
            submitted_by TEXT NOT NULL DEFAULT '',
            submitted_role TEXT NOT NULL DEFAULT '',
            working_time TEXT NOT NULL DEFAULT '',
            material TEXT NOT NULL DEFAULT '',
            findings TEXT NOT NULL DEFAULT '',
            work_done TEXT NOT NULL DEFAULT '',
            cash_collected TEXT NOT NULL DEFAULT '',
            invoice_data TEXT NOT NULL DEFAULT '',
            photos_info TEXT NOT NULL DEFAULT ''
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS building_contacts (
            building_contact_id TEXT PRIMARY KEY,
            building_id TEXT,
            address_snapshot TEXT NOT NULL DEFAULT '',
            street TEXT NOT NULL DEFAULT '',
            building_number TEXT NOT NULL DEFAULT '',
            local_number TEXT NOT NULL DEFAULT '',
            phone_number TEXT NOT NULL DEFAULT '',
            created_at TEXT NOT NULL DEFAULT '',
            created_by TEXT NOT NULL DEFAULT '',
            created_by_role TEXT NOT NULL DEFAULT '',
            FOREIGN KEY (building_id) REFERENCES buildings(building_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS user_activity_log (
            activity_id TEXT PRIMARY KEY,
            user_login TEXT NOT NULL DEFAULT '',
            user_name TEXT NOT NULL DEFAULT '',
            user_role TEXT NOT NULL DEFAULT '',
            screen_name TEXT NOT NULL DEFAULT '',
            action_name TEXT NOT NULL DEFAULT '',
            target_ref TEXT NOT NULL DEFAULT '',
            details TEXT NOT NULL DEFAULT '',
            result_text TEXT NOT NULL DEFAULT '',
            created_at TEXT NOT NULL DEFAULT ''
        )
        """.trimIndent(),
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
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS idx_buildings_manager_id ON buildings(manager_id)",
        "CREATE INDEX IF NOT EXISTS idx_buildings_address_parts ON buildings(street, building_number, local_number)",
        "CREATE INDEX IF NOT EXISTS idx_building_contacts_building ON building_contacts(building_id, local_number)",
        "CREATE INDEX IF NOT EXISTS idx_building_contacts_address ON building_contacts(street, building_number, local_number)",
        "CREATE INDEX IF NOT EXISTS idx_orders_building_id ON orders(building_id)",
        "CREATE INDEX IF NOT EXISTS idx_orders_address_parts ON orders(street, building_number, local_number)",
        "CREATE INDEX IF NOT EXISTS idx_orders_parent_order_id ON orders(parent_order_id)",
        "CREATE INDEX IF NOT EXISTS idx_orders_status ON orders(current_status_code)",
        "CREATE INDEX IF NOT EXISTS idx_assignments_order_id ON order_assignments(order_id)",
        "CREATE INDEX IF NOT EXISTS idx_time_logs_order_id ON order_time_logs(order_id)",
        "CREATE INDEX IF NOT EXISTS idx_order_materials_order_id ON order_materials(order_id)",
        "CREATE INDEX IF NOT EXISTS idx_notes_order_id ON order_notes(order_id)",
        "CREATE INDEX IF NOT EXISTS idx_attachments_order_id ON attachments(order_id)",
        "CREATE INDEX IF NOT EXISTS idx_quotes_order_id ON order_quotes(order_id)",
        "CREATE INDEX IF NOT EXISTS idx_audit_entity ON audit_log(entity_type, entity_id)",
        "CREATE INDEX IF NOT EXISTS idx_access_user_id ON access_scopes(user_id)",
        "CREATE INDEX IF NOT EXISTS idx_review_items_order_id ON review_items_cache(order_id)",
        "CREATE INDEX IF NOT EXISTS idx_user_activity_login_created ON user_activity_log(user_login, created_at DESC)",
        "CREATE INDEX IF NOT EXISTS idx_user_activity_screen_created ON user_activity_log(screen_name, created_at DESC)",
        "CREATE INDEX IF NOT EXISTS idx_pending_sync_status_entity ON pending_sync_actions(sync_status, entity_type, entity_id)",
        "CREATE INDEX IF NOT EXISTS idx_pending_sync_entity_action ON pending_sync_actions(entity_id, action_type)"
    )
}
