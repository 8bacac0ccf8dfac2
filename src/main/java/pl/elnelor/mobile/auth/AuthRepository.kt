/*
 * Signs users in, creates accounts and changes passwords, trying the backend repository first and
 * turning to a local user store when the backend is absent or its call fails at the transport
 * level. Backend calls run on Dispatchers.IO inside runCatching; a success returns straight out of
 * the enclosing function, while a failure is kept, rethrown or used to choose the local path.
 * shouldFallbackToLocal decides which failures count as lost connectivity, and toDemoUser with
 * normalizeAuthRole turns each backend response into a DemoUser with a UserRole. Both dependencies
 * are optional, so every path checks them for null before use.
 */
package pl.elnelor.mobile.auth

import java.io.EOFException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import javax.net.ssl.SSLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import pl.elnelor.mobile.data.AuthLoginPayload
import pl.elnelor.mobile.data.AuthenticatedUserResponse
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.ChangePasswordPayload
import pl.elnelor.mobile.data.CreateUserPayload

class AuthRepository(
    private val backendRepository: BackendRepository? = null,
    private val localUserStore: LocalAuthUserStore? = null
) {
    private val demoUsers = emptyList<DemoUser>()

    /**
     * Matches demoUsers by trimmed, case-insensitive login and exact password, and asks
     * localUserStore only when none matches; with no store the result is null.
     */
    fun authenticateLocal(login: String, password: String): DemoUser? {
        return demoUsers.firstOrNull { user ->
            user.login.equals(login.trim(), ignoreCase = true) && user.password == password
        } ?: localUserStore?.authenticate(login, password)
    }

    /**
     * Drops the error text and keeps only the user, so a caller cannot tell a wrong password from
     * a lost connection.
     */
    suspend fun authenticate(login: String, password: String): DemoUser? {
        return authenticateWithStatus(login, password).user
    }

    suspend fun authenticateWithStatus(login: String, password: String): AuthenticationAttempt {
        val normalizedLogin = normalizeAppLogin(login)
        // The check runs on the normalized login, so input that normalizes to blank is rejected
        // before any backend or local lookup.
        if (normalizedLogin.isBlank() || password.isBlank()) {
            return AuthenticationAttempt(
                error = "Niepoprawny login lub hasło"
            )
        }

        // Holds the backend failure so the local attempt runs first and the message is chosen only
        // if local sign-in also fails.
        var backendError: Throwable? = null
        if (backendRepository != null) {
            // onSuccess and onFailure are inline, so the return inside onSuccess leaves
            // authenticateWithStatus at once and the local store is not consulted after a backend
            // success; the password given to this call, not a value from the response, is stored
            // in the DemoUser.
            kotlin.runCatching {
                withContext(Dispatchers.IO) {
                    backendRepository.authenticateUser(
                        AuthLoginPayload(
                            login = normalizedLogin,
                            password = password
                        )
                    )
                }
            }.onSuccess { response ->
                return AuthenticationAttempt(
                    user = response.toDemoUser(password = password)
                )
            }.onFailure { error ->
                backendError = error
            }
        }

        // Local credentials are tried whether the backend failed or was absent, and a local match
        // wins even over a server error such as a rejected password.
        authenticateLocal(normalizedLogin, password)?.let { user ->
            return AuthenticationAttempt(user = user)
        }

        // Example: an exception whose cause is a ConnectException makes shouldFallbackToLocal true
        // and gives the no-connection message; any other failure shows the server's own message,
        // or the generic one when it has none.
        backendError?.let { error ->
            if (shouldFallbackToLocal(error)) {
                return AuthenticationAttempt(
                    error = "Brak połączenia z serwerem. To konto nie jest dostępne lokalnie."
                )
            }
            return AuthenticationAttempt(
                error = error.message ?: "Niepoprawny login lub hasło"
            )
        }

        // Reached only when there is no backend failure and no local match.
        return AuthenticationAttempt(
            error = "Niepoprawny login lub hasło"
        )
    }

    suspend fun createUser(
        login: String,
        displayName: String,
        temporaryPassword: String,
        createdBy: String
    ): DemoUser {
        val normalizedLogin = normalizeAppLogin(login)
        val normalizedDisplayName = displayName.trim()
        val normalizedCreatedBy = normalizeAppLogin(createdBy)

        // The duplicate check covers demoUsers alone; duplicates on the backend or in the local
        // store are left to those layers.
        if (demoUsers.any { it.login.equals(normalizedLogin, ignoreCase = true) }) {
            throw IllegalStateException("Login jest już zajęty")
        }

        // A backend success returns the new user; a transport failure falls through to the local
        // store, and any other failure is rethrown unchanged.
        if (backendRepository != null) {
            kotlin.runCatching {
                withContext(Dispatchers.IO) {
                    backendRepository.createUser(
                        CreateUserPayload(
                            login = normalizedLogin,
                            displayName = normalizedDisplayName,
                            temporaryPassword = temporaryPassword,
                            createdBy = normalizedCreatedBy
                        )
                    )
                }.toDemoUser(password = temporaryPassword)
            }.onSuccess { user ->
                return user
            }.onFailure { error ->
                if (!shouldFallbackToLocal(error)) {
                    throw error
                }
            }
        }

        // Reached with no backend or after a transport failure; createdBy is not passed on here,
        // so the pending local user carries no creator.
        val store = localUserStore
            ?: throw IllegalArgumentException("Dodawanie użytkownika wymaga połączenia z serwerem")

        return store.createPendingUser(
            login = normalizedLogin,
            displayName = normalizedDisplayName,
            temporaryPassword = temporaryPassword
        )
    }

    suspend fun changePassword(
        login: String,
        currentPassword: String,
        newPassword: String,
        contactFullName: String = "",
        contactPhone: String = "",
        contactBackupPhone: String = "",
        contactEmail: String = "",
        managerCompanyId: String = "",
        managerCompanyName: String = ""
    ): DemoUser {
        val normalizedLogin = normalizeAppLogin(login)

        // Users known to the local store change their password locally without touching the
        // backend, and the contact and manager fields are then ignored.
        localUserStore?.let { store ->
            if (store.hasUser(normalizedLogin)) {
                return store.changePassword(
                    login = normalizedLogin,
                    currentPassword = currentPassword,
                    newPassword = newPassword
                )
            }
        }

        val repository = backendRepository
            ?: throw IllegalArgumentException("Backend autoryzacji nie jest dostepny")

        // On failure, fold sends a transport error to the local store when it holds the login;
        // every other error is rethrown as it came.
        return runCatching {
            withContext(Dispatchers.IO) {
                repository.changePassword(
                    ChangePasswordPayload(
                        login = normalizedLogin,
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                        contactFullName = contactFullName,
                        contactPhone = contactPhone,
                        contactBackupPhone = contactBackupPhone,
                        contactEmail = contactEmail,
                        managerCompanyId = managerCompanyId,
                        managerCompanyName = managerCompanyName
                    )
                )
            }.toDemoUser(password = newPassword)
        }.fold(
            onSuccess = { user ->
                user
            },
            onFailure = { error ->
                val store = localUserStore
                if (store != null && shouldFallbackToLocal(error) && store.hasUser(normalizedLogin)) {
                    store.changePassword(
                        login = normalizedLogin,
                        currentPassword = currentPassword,
                        newPassword = newPassword
                    )
                } else {
                    throw error
                }
            }
        )
    }

    /**
     * Arguments are positional, so their order must follow the DemoUser constructor; the password
     * given to the call is stored, not a value from the response.
     */
    private fun AuthenticatedUserResponse.toDemoUser(password: String): DemoUser {
        return DemoUser(
            login,
            password,
            displayName,
            normalizeAuthRole(role = role, login = login),
            mustChangePassword,
            true,
            sessionToken,
            canUseParkingBarrier,
            parkingBarrierAccessToken
        )
    }

    /**
     * Trims and uppercases with Locale.ROOT, then replaces the uppercase Polish letters with plain
     * ones, so spelling variants meet one label. Example: " administrator główny " becomes
     * "ADMINISTRATOR GŁÓWNY", then "ADMINISTRATOR GLOWNY", and maps to ADMIN; "Zarządca" becomes
     * "ZARZADCA" and maps to ADMIN_MANAGER.
     */
    private fun normalizeAuthRole(role: String, login: String): UserRole {
        return when (role.trim().uppercase(Locale.ROOT)
            .replace("Ł", "L")
            .replace("Ó", "O")
            .replace("Ą", "A")
            .replace("Ć", "C")
            .replace("Ę", "E")
            .replace("Ń", "N")
            .replace("Ś", "S")
            .replace("Ź", "Z")
            .replace("Ż", "Z")) {
            "ADMINISTRATOR GLOWNY",
            "ADMINISTRATOR",
            "ADMIN" -> UserRole.ADMIN
            "ACCOUNTING",
            "ROZLICZENIA" -> UserRole.ACCOUNTING
            "ADMINISTRATOR ZARZADCY",
            "ADMIN_MANAGER" -> UserRole.ADMIN_MANAGER
            "BIURO",
            "OFFICE" -> UserRole.OFFICE
            "TECHNIK",
            "PRACOWNIK",
            "TECHNICZNY",
            "TECHNICIAN" -> UserRole.TECHNICIAN
            "PODGLAD",
            "READ_ONLY" -> UserRole.READ_ONLY
            "OCZEKUJACY",
            "OCZEKUJACA",
            "PENDING" -> UserRole.PENDING
            "ZARZADCA" -> UserRole.ADMIN_MANAGER
            else -> {
                // Unknown roles stay pending unless the login the server verified is the built-in administrator's,
                // made of the parts marek and wiatr alone; a display name is no identity
                if (normalizeAppLogin(login).split('.', '_', '-').toSet() == setOf("marek", "wiatr")) {
                    UserRole.ADMIN
                } else {
                    UserRole.PENDING
                }
            }
        }
    }

    /**
     * Walks the error and its cause chain until a null cause and answers true if any link is a
     * connection, DNS, timeout, socket, protocol, end-of-stream or TLS failure. Example: a
     * RuntimeException whose cause is a SocketTimeoutException counts; an IllegalStateException
     * with no cause does not.
     */
    private fun shouldFallbackToLocal(error: Throwable): Boolean {
        return generateSequence(error) { throwable -> throwable.cause }
            .any { throwable ->
                throwable is ConnectException ||
                    throwable is UnknownHostException ||
                    throwable is SocketTimeoutException ||
                    throwable is SocketException ||
                    throwable is ProtocolException ||
                    throwable is EOFException ||
                    throwable is SSLException
            }
    }

    /**
     * Every return in authenticateWithStatus sets exactly one of user and error.
     */
    data class AuthenticationAttempt(
        val user: DemoUser? = null,
        val error: String? = null
    )
}
