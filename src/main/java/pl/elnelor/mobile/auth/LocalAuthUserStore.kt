package pl.elnelor.mobile.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LocalAuthUserStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun authenticate(login: String, password: String): DemoUser? {
        val normalizedLogin = normalizeAppLogin(login)
        if (normalizedLogin.isBlank() || password.isBlank()) return null
        val user = findRecord(normalizedLogin) ?: return null
        return user.takeIf { it.password == password }?.toDemoUser()
    }

    fun hasUser(login: String): Boolean {
        val normalizedLogin = normalizeAppLogin(login)
        return findRecord(normalizedLogin) != null
    }

    fun createPendingUser(login: String, displayName: String, temporaryPassword: String): DemoUser {
        val normalizedLogin = normalizeAppLogin(login)
        val normalizedDisplayName = displayName.trim()
        require(normalizedLogin.isNotBlank()) { "Login jest wymagany" }
        require(normalizedDisplayName.isNotBlank()) { "Nazwa użytkownika jest wymagana" }
        require(temporaryPassword.isNotBlank()) { "Hasło startowe jest wymagane" }
        synchronized(this) {
            val users = loadUsers().toMutableList()
            check(users.none { it.login.equals(normalizedLogin, ignoreCase = true) }) { "Login jest już zajęty lokalnie" }
            val created = StoredLocalUser(
                login = normalizedLogin,
                displayName = normalizedDisplayName,
                password = temporaryPassword,
                role = UserRole.PENDING.name,
                mustChangePassword = true
            )
            users += created
            saveUsers(users)
            return created.toDemoUser()
        }
    }

    fun changePassword(login: String, currentPassword: String, newPassword: String): DemoUser {
        val normalizedLogin = normalizeAppLogin(login)
        require(normalizedLogin.isNotBlank()) { "Login jest wymagany" }
        require(currentPassword.isNotBlank()) { "Aktualne hasło jest wymagane" }
        require(newPassword.isNotBlank()) { "Nowe hasło jest wymagane" }
        synchronized(this) {
            val users = loadUsers().toMutableList()
            val index = users.indexOfFirst { it.login.equals(normalizedLogin, ignoreCase = true) }
            check(index >= 0) { "Nie znaleziono lokalnego użytkownika" }
            val current = users[index]
            check(current.password == currentPassword) { "Aktualne hasło jest niepoprawne" }
            val updated = current.copy(password = newPassword, mustChangePassword = false)
            users[index] = updated
            saveUsers(users)
            return updated.toDemoUser()
        }
    }

    private fun findRecord(login: String): StoredLocalUser? {
        if (login.isBlank()) return null
        return loadUsers().firstOrNull { it.login.equals(login, ignoreCase = true) }
    }

    private fun loadUsers(): List<StoredLocalUser> {
        val raw = preferences.getString(KEY_USERS_JSON, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.optJSONObject(index) ?: continue
                    add(StoredLocalUser.fromJson(obj))
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun saveUsers(users: List<StoredLocalUser>) {
        val array = JSONArray()
        users.forEach { array.put(it.toJson()) }
        preferences.edit().putString(KEY_USERS_JSON, array.toString()).apply()
    }

    private data class StoredLocalUser(
        val login: String,
        val displayName: String,
        val password: String,
        val role: String,
        val mustChangePassword: Boolean
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("login", login)
            put("displayName", displayName)
            put("password", password)
            put("role", role)
            put("mustChangePassword", mustChangePassword)
        }

        fun toDemoUser(): DemoUser = DemoUser(
            login = login,
            password = password,
            displayName = displayName,
            role = runCatching { UserRole.valueOf(role.trim().uppercase(Locale.ROOT)) }.getOrDefault(UserRole.PENDING),
            mustChangePassword = mustChangePassword
        )

        companion object {
            fun fromJson(json: JSONObject): StoredLocalUser = StoredLocalUser(
                login = json.optString("login"),
                displayName = json.optString("displayName"),
                password = json.optString("password"),
                role = json.optString("role", UserRole.PENDING.name),
                mustChangePassword = json.optBoolean("mustChangePassword", true)
            )
        }
    }

    companion object {
        private const val PREFS_NAME = "elnelor_local_auth_users"
        private const val KEY_USERS_JSON = "users_json"
    }
}
