/*
 * Failure carrying the HTTP status and the mapped code, whose name is the message.
 */
package pl.elnelor.mobile.data

internal class ParkingCommandApiException(
    val statusCode: Int,
    val failureCode: ParkingCommandFailureCode,
) : IllegalStateException(failureCode.name)
