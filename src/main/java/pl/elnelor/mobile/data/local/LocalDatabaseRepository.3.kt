package pl.elnelor.mobile.data.local

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.OrderType

class LocalDatabaseRepository(context: Context) {

    companion object {
        /**
         * Shared through the companion object, so manual order saves are serialized across every
         * instance of this repository in the process, not just per instance.
         */
        private val syncMutex = Mutex()
    }

    private var helper = SystemRegistryDatabaseHelper(context)

    fun getUserActivityHistory(userLogin: String?, limit: Int): List<UserActivityLogItem> {
        // A null login is treated like a blank one.
        val normalizedLogin = userLogin?.trim().orEmpty()
        // Limit is clamped to 1..1000, e.g. 0 becomes 1 and 5000 becomes 1000. It is a string
        // because SQLiteDatabase.query takes the limit as text.
        val safeLimit = limit.coerceIn(1, 1000).toString()
        val db = helper.readableDatabase
        // A blank login returns the history of all users.
        val selection = if (normalizedLogin.isBlank()) null else "user_login = ?"
        val selectionArgs = if (normalizedLogin.isBlank()) null else arrayOf(normalizedLogin)
        val items = mutableListOf<UserActivityLogItem>()
        // The cursor is closed by use even if reading a row throws.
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
                // Null columns become empty strings.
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
        // Runs while syncMutex is held.
        withLocalDatabaseRecoveryLocked {
            // Arguments are passed by position, and description comes before scope here, unlike
            // this method's own parameter order, so any change must keep them aligned with the
            // callee.
            saveManualAdminOrder(address, description, scope, note, reportedBy, contactPhone, buildingContactsJson, priority, assignedTechnicianName, reporterMode, plannedPrice, plannedDate, createdByName, createdByRole, managerName, forwardToManager, tsMode, backendRepository, forwardToManagerNote, orderType, parentOrderId, forceInvoice)
        }
    }

}
