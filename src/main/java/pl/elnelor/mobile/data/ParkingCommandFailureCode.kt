/*
 * Failure categories produced by parkingCommandFailureCode, each mapped to one user message.
 */
package pl.elnelor.mobile.data

internal enum class ParkingCommandFailureCode {
    SESSION_EXPIRED,
    PARKING_TOKEN_EXPIRED,
    PARKING_CAPABILITY_DENIED,
    INVALID_PARKING_COMMAND,
    PARKING_RECIPIENTS_NOT_CONFIGURED,
    UNKNOWN,
}
