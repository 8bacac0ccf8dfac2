/*
 * Keeps app-local accounts as a JSON array in private SharedPreferences. Every public call reads
 * the whole array, and the two writing calls rewrite all of it. Passwords are stored only as
 * salted PBKDF2 strings, and passwordMatches rehashes a candidate with the stored salt. Logins
 * pass through normalizeAppLogin first and are matched ignoring case. Each returned DemoUser
 * carries the plain password the caller supplied, not anything read from storage.
 */
package pl.elnelor.mobile.auth

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class LocalAuthUserStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null for blank input, an unknown login or a wrong password rather than throwing.
     */
    fun authenticate(login: String, password: String): DemoUser? {
        val normalizedLogin = normalizeAppLogin(login)
        if (normalizedLogin.isBlank() || password.isBlank()) return null
        val user = findRecord(normalizedLogin) ?: return null
        return user.takeIf { it.passwordMatches(password) }?.toDemoUser(password)
    }

    fun hasUser(login: String): Boolean {
        val normalizedLogin = normalizeAppLogin(login)
        return findRecord(normalizedLogin) != null
    }

    /**
     * Creates a PENDING account that must change its password. Blank input throws
     * IllegalArgumentException, and a taken login throws IllegalStateException.
     */
    fun createPendingUser(login: String, displayName: String, temporaryPassword: String): DemoUser {
        val normalizedLogin = normalizeAppLogin(login)
        val normalizedDisplayName = displayName.trim()
        require(normalizedLogin.isNotBlank()) { "Login jest wymagany" }
        require(normalizedDisplayName.isNotBlank()) { "Nazwa użytkownika jest wymagana" }
        require(temporaryPassword.isNotBlank()) { "Hasło startowe jest wymagane" }
        // Load, check and save happen under one lock, so two calls on the same instance cannot
        // both pass the duplicate check; other instances share the file but not the lock.
        synchronized(this) {
            val users = loadUsers().toMutableList()
            check(users.none { it.login.equals(normalizedLogin, ignoreCase = true) }) { "Login jest już zajęty lokalnie" }
            val created = StoredLocalUser(
                login = normalizedLogin,
                displayName = normalizedDisplayName,
                passwordHash = hashPassword(temporaryPassword),
                role = UserRole.PENDING.name,
                mustChangePassword = true
            )
            users += created
            saveUsers(users)
            return created.toDemoUser(temporaryPassword)
        }
    }

    /**
     * Requires the current password to match, then stores a fresh hash with a new salt and clears
     * mustChangePassword.
     */
    fun changePassword(login: String, currentPassword: String, newPassword: String): DemoUser {
        val normalizedLogin = normalizeAppLogin(login)
        require(normalizedLogin.isNotBlank()) { "Login jest wymagany" }
        require(currentPassword.isNotBlank()) { "Aktualne hasło jest wymagane" }
        require(newPassword.isNotBlank()) { "Nowe hasło jest wymagane" }
        synchronized(this) {
            val users = loadUsers().toMutableList()
            // Matches case-insensitively, the same way as findRecord, so a stored login differing
            // only in case is still found.
            val index = users.indexOfFirst { it.login.equals(normalizedLogin, ignoreCase = true) }
            check(index >= 0) { "Nie znaleziono lokalnego użytkownika" }
            val current = users[index]
            check(current.passwordMatches(currentPassword)) { "Aktualne hasło jest niepoprawne" }
            val updated = current.copy(passwordHash = hashPassword(newPassword), mustChangePassword = false)
            users[index] = updated
            saveUsers(users)
            return updated.toDemoUser(newPassword)
        }
    }

    private fun findRecord(login: String): StoredLocalUser? {
        if (login.isBlank()) return null
        return loadUsers().firstOrNull { it.login.equals(login, ignoreCase = true) }
    }

    /**
     * Malformed JSON yields an empty list, and array entries that are not objects are skipped.
     */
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
        // apply() commits asynchronously, but the in-memory preferences are updated at once, so a
        // following loadUsers sees the new array.
        preferences.edit().putString(KEY_USERS_JSON, array.toString()).apply()
    }

    /** The password is kept only as a salted PBKDF2 hash, "salt:hash" in Base64. */
    private data class StoredLocalUser(
        val login: String,
        val displayName: String,
        val passwordHash: String,
        val role: String,
        val mustChangePassword: Boolean
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("login", login)
            put("displayName", displayName)
            put("passwordHash", passwordHash)
            put("role", role)
            put("mustChangePassword", mustChangePassword)
        }

        /**
         * Decodes the salt before the colon and rehashes the candidate with it. The new
         * "salt:hash" string is then compared to the stored one in constant time.
         */
        fun passwordMatches(password: String): Boolean {
            val salt = Base64.getDecoder().decode(passwordHash.substringBefore(':'))
            return MessageDigest.isEqual(hashPassword(password, salt).toByteArray(), passwordHash.toByteArray())
        }

        /**
         * An unknown or misspelled role string falls back to PENDING, and a lowercase one such as
         * "admin" is uppercased before lookup.
         */
        fun toDemoUser(password: String): DemoUser = DemoUser(
            login = login,
            password = password,
            displayName = displayName,
            role = runCatching { UserRole.valueOf(role.trim().uppercase(Locale.ROOT)) }.getOrDefault(UserRole.PENDING),
            mustChangePassword = mustChangePassword
        )

        companion object {
            // Missing fields become empty strings. The role defaults to PENDING and
            // mustChangePassword to true.
            fun fromJson(json: JSONObject): StoredLocalUser = StoredLocalUser(
                login = json.optString("login"),
                displayName = json.optString("displayName"),
                // A record written before hashing holds the plain password, which is hashed as it is read.
                passwordHash = json.optString("passwordHash").ifBlank { hashPassword(json.optString("password")) },
                role = json.optString("role", UserRole.PENDING.name),
                mustChangePassword = json.optBoolean("mustChangePassword", true)
            )
        }
    }

    companion object {
        /**
         * Each call without a salt draws 16 random bytes, so hashing the same password twice gives
         * different strings. The 16-byte salt encodes to 24 Base64 characters and the 32-byte key
         * to 44, giving a 69-character value.
         */
        private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also(SecureRandom()::nextBytes)): String {
            // 10,000 iterations with a 256-bit key length; passwordMatches depends on these
            // staying the same as when the hash was stored.
            val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
            return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash)
        }

        private const val PREFS_NAME = "elnelor_local_auth_users"
        private const val KEY_USERS_JSON = "users_json"
    }
}
