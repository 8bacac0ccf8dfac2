package pl.elnelor.mobile.data.local

import android.database.sqlite.SQLiteDatabase
import java.util.Locale
import pl.elnelor.mobile.data.BuildingItem

// This file shows part of the class LocalDatabaseRepository. This part holds helpers that normalize
// order titles, categories, settlement types, billing modes and contact phones, resolve service
// channels, billing scope and building address parts, and ensure database columns exist.
// Members used here and declared in other parts:
//   parseAddressParts(address: String, second: String = default): AddressParts
//   compactOrderTitleLine(value: String): String
class LocalDatabaseRepository {
    /**
     * Generic means blank, or exactly one of the three words, or starting with one of them as a
     * whole first word. "Usterka pilna" counts, but "usterkami" does not.
     */
    private fun isGenericOrderTitle(value: String): Boolean {
        val normalized = orderTitleLookupText(value)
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
        // Padding both ends lets " c o " match only when c and o are whole tokens, as left by
        // "c.o." after normalization, never letters inside longer words.
        val normalizedWithBoundaries = " $normalized "
        // The first matching branch wins, so order matters: "przeciek ciepla woda" gives "Wyciek /
        // zalewanie", not "Ciepla woda". Blank input and no match both return "".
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
            // "co " is only accepted at the very start of the text, unlike the other keys, which
            // match anywhere.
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

    /**
     * Lowercases with Locale.ROOT and folds Polish diacritics to ASCII before the regex runs.
     * Otherwise letters such as ł would be seen as non-alphanumeric and turned into spaces. After
     * compaction, "Awaria: C.O. – grzejnik!" becomes "awaria c o grzejnik".
     */
    private fun orderTitleLookupText(value: String): String {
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

    /**
     * Only an exact match on the trimmed, lowercased text is mapped. Anything else, including
     * blank, becomes INNE.
     */
    private fun normalizeManualOrderCategory(rawTitle: String): String {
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

    /**
     * The "zarz" substring is tested first, so any value containing it becomes ZARZADCA.
     * Unrecognized non-blank values pass through trimmed and uppercased rather than mapped. Blank
     * input falls back to WSPOLNOTA.
     */
    private fun normalizeSettlementType(rawValue: String): String {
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

    /**
     * Matching is case-insensitive via uppercasing. Blank or unknown values give DO_USTALENIA.
     */
    private fun resolveBuildingBillingMode(rawValue: String): String {
        val normalized = rawValue.trim().uppercase(Locale.ROOT)
        return when (normalized) {
            "RYCZALT", "W_RYCZALCIE", "INCLUDED_RYCZALT", "INCLUDED_IN_FLAT_RATE" -> "RYCZALT"
            "POZA_RYCZALTEM", "NIE_RYCZALT", "EXTRA_PAID", "ODPLATNE" -> "POZA_RYCZALTEM"
            "BRAK_POGOTOWIA", "NO_EMERGENCY" -> "BRAK_POGOTOWIA"
            else -> "DO_USTALENIA"
        }
    }

    /**
     * settlementType is compared to the exact code "PRYWATNIE", so it expects the output of
     * normalizeSettlementType. PRYWATNIE overrides every operator and manager value.
     */
    private fun resolveServiceChannel(
        settlementType: String,
        emergencyOperator: String,
        managerName: String,
    ): String {
        if (settlementType == "PRYWATNIE") return "PRIVATE_EMERGENCY"
        val normalizedOperator = emergencyOperator.trim().uppercase(Locale.ROOT)
        // "ADM" is tested before "PUH", so an operator containing both maps to ADM_EMERGENCY. The
        // manager name is consulted only when the operator is blank.
        return when {
            normalizedOperator.contains("ADM") -> "ADM_EMERGENCY"
            normalizedOperator.contains("PUH") || normalizedOperator.contains("HALOT") -> "PUH_HALOT"
            normalizedOperator.isNotBlank() -> "OTHER_MANAGER_EMERGENCY"
            managerName.trim().isNotBlank() -> "MANAGER_BUILDING"
            else -> "UNASSIGNED_BUILDING"
        }
    }

    /**
     * Expects already-normalized codes. A private settlement overrides the building billing mode.
     * Any mode other than the three listed gives TO_DECIDE.
     */
    private fun resolveBillingScope(
        settlementType: String,
        buildingBillingMode: String,
    ): String {
        return when {
            settlementType == "PRYWATNIE" -> "PRIVATE"
            buildingBillingMode == "RYCZALT" -> "INCLUDED_RYCZALT"
            buildingBillingMode == "POZA_RYCZALTEM" -> "OUTSIDE_RYCZALT"
            buildingBillingMode == "BRAK_POGOTOWIA" -> "NO_EMERGENCY_CONTRACT"
            else -> "TO_DECIDE"
        }
    }

    /**
     * Splits on newline, comma and semicolon, and collapses inner whitespace. Duplicates are
     * dropped by exact text, keeping first-occurrence order, so "600 100 200" and "600100200" both
     * stay. Empty input yields "".
     */
    private fun normalizeContactPhones(rawValue: String): String {
        return rawValue
            .split('\n', ',', ';')
            .map(String::trim)
            .filter(String::isNotBlank)
            .map { value -> value.replace(Regex("\\s+"), " ").trim() }
            .distinct()
            .joinToString("\n")
    }

    /**
     * Registry parts are used only when both street and building number are non-blank. The local
     * number may still be empty. Otherwise the free-text address is parsed.
     */
    private fun resolveBuildingAddressParts(building: BuildingItem): AddressParts {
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
        ensureTextColumn(db, "review_items_cache", "work_done")
        ensureTextColumn(db, "review_items_cache", "cash_collected")
    }

    /**
     * Each call adds only missing columns, so this can run on every open without changing columns
     * that already exist.
     */
    private fun ensureOrdersWorkflowColumns(db: SQLiteDatabase) {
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

    /**
     * SQLite requires a non-null default when adding a NOT NULL column. Existing rows receive ''
     * here, and 0 in the integer and real variants.
     */
    private fun ensureTextColumn(db: SQLiteDatabase, table: String, column: String) {
        if (hasColumn(db, table, column)) return
        // Table and column names are spliced into the SQL text, not bound, so callers pass fixed
        // names.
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
                // Compared ignoring case because SQLite treats column names case-insensitively, so
                // a differently cased name still counts as present.
                if (current.equals(column, ignoreCase = true)) return true
            }
        }
        return false
    }

    private fun normalizeAdminStepKey(value: String): String {
        return value.trim()
            .lowercase(Locale.ROOT)
            .replace("?", "a")
            .replace("?", "c")
            .replace("?", "e")
            .replace("?", "l")
            .replace("?", "n")
            .replace("Ął", "o")
            .replace("?", "s")
            .replace("Ĺş", "z")
            .replace("?", "z")
            .replace(Regex("\\s+"), " ")
    }
}
