/*
 * Sends a parking-barrier mail command built from a form snapshot, then shows the response or
 * error on the main thread. The parking access token comes from the current user when it has the
 * capability; otherwise it is refreshed from the backend first. If a send fails with a
 * ParkingCommandApiException that parkingBarrierMayRefreshCapability accepts, the token is
 * refreshed and the send retried once. A refresh updates authState and persists the session on the
 * main thread, but only while the same login and session token are still active.
 */
package pl.elnelor.mobile.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.ParkingBarrierMailCommand
import pl.elnelor.mobile.data.ParkingBarrierMailCommandResponse
import pl.elnelor.mobile.data.ParkingCommandApiException
import pl.elnelor.mobile.data.ParkingCommandFailureCode
import pl.elnelor.mobile.data.parkingBarrierMayRefreshCapability

internal suspend fun sendParkingBarrierMail(
    snapshot: ParkingBarrierState,
    canUseParkingBarrier: Boolean,
    currentUser: DemoUser,
    backendRepository: BackendRepository,
    authState: MutableState<AuthUiState>,
    syntheticTestMode: Boolean,
    sessionPrefs: SharedPreferences,
    lastUserActivityAtMillis: MutableState<Long>,
    parkingBarrierState: MutableState<ParkingBarrierState>,
    showParkingBarrierDialog: MutableState<Boolean>
) {
    // Every exception inside this block, including the ParkingCommandApiException values thrown
    // here, ends in onFailure instead of escaping.
    runCatching {
        // Only the text fields are trimmed; reportedAt and confirmed pass through unchanged.
        val command = ParkingBarrierMailCommand(
            reportedAt = snapshot.reportedAt,
            contactPhone = snapshot.contactPhone.trim(),
            vehicleRegistration = snapshot.vehicleRegistration.trim(),
            unableToExitReason = snapshot.unableToExitReason.trim(),
            confirmedByRequester = snapshot.confirmed
        )

        // Only one capability refresh is allowed per send attempt.
        var refreshAttempted = false

        suspend fun refreshParkingAccessToken(): String {
            // This is set before any check, so even a refresh that throws counts as the single
            // allowed attempt.
            refreshAttempted = true
            // Only a server-managed user with a non-blank session token can refresh; any other
            // user gets a 401 SESSION_EXPIRED.
            if (!currentUser.serverManaged || currentUser.sessionToken.isBlank()) {
                throw ParkingCommandApiException(
                    statusCode = 401,
                    failureCode = ParkingCommandFailureCode.SESSION_EXPIRED
                )
            }
            val capability =
                backendRepository.refreshParkingSessionCapability(currentUser.sessionToken)
            // A denied capability or a blank token becomes a 403, which goes straight to
            // onFailure.
            if (!capability.canUseParkingBarrier || capability.parkingBarrierAccessToken.isBlank()) {
                throw ParkingCommandApiException(
                    statusCode = 403,
                    failureCode = ParkingCommandFailureCode.PARKING_CAPABILITY_DENIED
                )
            }
            // Auth state is read and written on the main thread.
            withContext(Dispatchers.Main) {
                val activeUser = authState.value.currentUser
                // If the user logged out or the session changed while the network call ran, the
                // new token is dropped with a 401 instead of being attached to another session.
                if (
                    activeUser?.login != currentUser.login ||
                    activeUser.sessionToken != currentUser.sessionToken
                ) {
                    throw ParkingCommandApiException(
                        statusCode = 401,
                        failureCode = ParkingCommandFailureCode.SESSION_EXPIRED
                    )
                }
                val refreshedUser = activeUser.copy(
                    serverManaged = true,
                    parkingBarrierAccessToken = capability.parkingBarrierAccessToken
                )
                authState.value = authState.value.copy(currentUser = refreshedUser)
                persistSession(
                    syntheticTestMode = syntheticTestMode,
                    sessionPrefs = sessionPrefs,
                    authState = authState,
                    lastUserActivityAtMillis = lastUserActivityAtMillis,
                    user = refreshedUser
                )
            }
            return capability.parkingBarrierAccessToken
        }

        // Without the capability, the refresh happens here and sets refreshAttempted, so a later
        // send failure will not start a second refresh.
        val initialParkingAccessToken = if (canUseParkingBarrier) {
            currentUser.parkingBarrierAccessToken
        } else {
            refreshParkingAccessToken()
        }
        fun sendWithParkingToken(
            parkingAccessToken: String
        ): ParkingBarrierMailCommandResponse {
            return backendRepository.sendParkingBarrierMailCommand(
                requesterLogin = currentUser.login,
                requesterRole = currentUser.role.name,
                parkingBarrierAccessToken = parkingAccessToken,
                command = command
            )
        }

        try {
            sendWithParkingToken(initialParkingAccessToken)
        } catch (error: ParkingCommandApiException) {
            // For example, the initial token is used, the first send fails with a refreshable
            // code, and refreshAttempted is false, so the token is refreshed and sent again.
            val mayRefresh = parkingBarrierMayRefreshCapability(
                failureCode = error.failureCode,
                refreshAlreadyUsed = refreshAttempted
            )
            if (!mayRefresh) throw error
            val refreshedToken = refreshParkingAccessToken()
            // A failure on this second send is not caught here and goes to onFailure.
            sendWithParkingToken(refreshedToken)
        }
    }.onSuccess { response ->
        withContext(Dispatchers.Main) {
            // The UI state is updated on the main thread, the same as the error path.
            showParkingBarrierResponse(
                response = response,
                parkingBarrierState = parkingBarrierState,
                showParkingBarrierDialog = showParkingBarrierDialog
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            showParkingBarrierError(
                error = error,
                parkingBarrierState = parkingBarrierState
            )
        }
    }
}
