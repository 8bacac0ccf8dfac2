/*
 * Converts parking barrier mail commands to and from JSON and classifies failed calls. A failure's
 * HTTP status and raw server code become a ParkingCommandFailureCode. That code then decides
 * whether one capability refresh may be retried and which Polish message is shown. The functions
 * are pure and share no state.
 */
@file:JvmName("ParkingBarrierMailCommandKt")

package pl.elnelor.mobile.data

import org.json.JSONObject

internal fun parkingCommandFailureCode(
    statusCode: Int,
    rawCode: String,
    isCapabilityRefresh: Boolean,
): ParkingCommandFailureCode {
    // Apart from the session case, codes match after trimming and uppercasing whatever the status,
    // so " parking_token_expired" still maps to PARKING_TOKEN_EXPIRED.
    val normalized = rawCode.trim().uppercase()
    return when {
        // This check needs a case-sensitive exact match, and applies only to a 401 during a
        // capability refresh; the same text otherwise falls to UNKNOWN.
        isCapabilityRefresh &&
            statusCode == 401 &&
            rawCode.trim() == "Invalid or expired session token" ->
            ParkingCommandFailureCode.SESSION_EXPIRED

        normalized == "PARKING_TOKEN_EXPIRED" ->
            ParkingCommandFailureCode.PARKING_TOKEN_EXPIRED

        normalized == "PARKING_CAPABILITY_DENIED" ->
            ParkingCommandFailureCode.PARKING_CAPABILITY_DENIED

        normalized == "INVALID_PARKING_COMMAND" ->
            ParkingCommandFailureCode.INVALID_PARKING_COMMAND

        normalized == "PARKING_RECIPIENTS_NOT_CONFIGURED" ->
            ParkingCommandFailureCode.PARKING_RECIPIENTS_NOT_CONFIGURED

        else -> ParkingCommandFailureCode.UNKNOWN
    }
}

internal fun parkingBarrierMayRefreshCapability(
    failureCode: ParkingCommandFailureCode,
    refreshAlreadyUsed: Boolean,
): Boolean {
    // Caps refreshing at one attempt: returns true only for an expired parking token when no
    // refresh has been used yet.
    return failureCode == ParkingCommandFailureCode.PARKING_TOKEN_EXPIRED &&
        !refreshAlreadyUsed
}

internal fun parkingBarrierFailureMessage(
    failureCode: ParkingCommandFailureCode,
): String {
    return when (failureCode) {
        ParkingCommandFailureCode.SESSION_EXPIRED ->
            "Sesja wygasła – zaloguj się ponownie."

        ParkingCommandFailureCode.PARKING_TOKEN_EXPIRED ->
            "Uprawnienie Parking wygasło. Spróbuj ponownie."

        ParkingCommandFailureCode.PARKING_CAPABILITY_DENIED ->
            "Brak aktualnego uprawnienia Parking."

        ParkingCommandFailureCode.INVALID_PARKING_COMMAND ->
            "Dane zgłoszenia Parking są nieprawidłowe."

        ParkingCommandFailureCode.PARKING_RECIPIENTS_NOT_CONFIGURED ->
            "Brak skonfigurowanego odbiorcy zgłoszeń Parking."

        ParkingCommandFailureCode.UNKNOWN ->
            "Nie udało się przekazać zgłoszenia parkingowego."
    }
}

internal fun parseParkingBarrierMailCommandResponse(
    root: JSONObject,
): ParkingBarrierMailCommandResponse {
    // Absent fields yield empty strings or false instead of throwing.
    return ParkingBarrierMailCommandResponse(
        status = root.optString("status").trim(),
        mailLogId = root.optString("mailLogId").trim(),
        dryRun = root.optBoolean("dryRun", false),
    )
}

internal fun buildParkingBarrierMailCommandJson(
    command: ParkingBarrierMailCommand,
): JSONObject {
    // An unconfirmed command goes out with both the confirmation flag and the real-send flag
    // false.
    return JSONObject()
        .put("reportedAt", command.reportedAt)
        .put("contactPhone", command.contactPhone)
        .put("vehicleRegistration", command.vehicleRegistration)
        .put("unableToExitReason", command.unableToExitReason)
        .put("confirmedByRequester", command.confirmedByRequester)
        // Real sending mirrors the requester's explicit confirmation.
        .put("allowRealSend", command.confirmedByRequester)
}
