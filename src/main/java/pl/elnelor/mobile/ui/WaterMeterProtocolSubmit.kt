/*
 * Builds the final protocol request from the form states and sends it to the repository's finalize
 * call for the already created draft, returning the save response. Every value is read before the
 * suspending call, so edits made while it runs are not sent.
 */
package pl.elnelor.mobile.ui

import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterProtocolRequest
import pl.elnelor.mobile.data.WaterMeterProtocolSaveResponse

suspend fun submitWaterMeterProtocol(
    repository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    createdProtocolId: MutableState<String>,
    finalizeIdempotencyKey: MutableState<String>,
    buildingId: MutableState<String>,
    protocolDate: MutableState<String>,
    buildingAddress: MutableState<String>,
    unitNumber: MutableState<String>,
    oldSerial: MutableState<String>,
    oldManufactureDate: MutableState<String>,
    oldWaterType: MutableState<String>,
    oldSealNumber: MutableState<String>,
    newSerial: MutableState<String>,
    newWaterType: MutableState<String>,
    newSealNumber: MutableState<String>
): WaterMeterProtocolSaveResponse {
    // The draft id and idempotency key are used exactly as stored, with no trimming or emptiness
    // check.
    val createdId = createdProtocolId.value
    val idempotencyKey = finalizeIdempotencyKey.value
    // Free-text fields are trimmed, so " 12A " is sent as "12A", and a field holding only spaces
    // is sent empty.
    val trimmedBuildingId = buildingId.value.trim()
    val trimmedProtocolDate = protocolDate.value.trim()
    val trimmedBuildingAddress = buildingAddress.value.trim()
    val trimmedUnitNumber = unitNumber.value.trim()
    val trimmedOldSerial = oldSerial.value.trim()
    val trimmedOldManufactureDate = oldManufactureDate.value.trim()
    // Water types are sent exactly as stored, unlike the trimmed text fields around them.
    val oldWaterTypeValue = oldWaterType.value
    val trimmedOldSealNumber = oldSealNumber.value.trim()
    val trimmedNewSerial = newSerial.value.trim()
    val newWaterTypeValue = newWaterType.value
    val trimmedNewSealNumber = newSealNumber.value.trim()
    // The draft id goes as its own argument while the idempotency key travels inside the request;
    // names change on the way, e.g. unitNumber becomes apartment.
    return repository.finalizeWaterMeterProtocol(
        requesterLogin,
        requesterRole,
        createdId,
        WaterMeterProtocolRequest(
            buildingId = trimmedBuildingId,
            address = trimmedBuildingAddress,
            apartment = trimmedUnitNumber,
            protocolDate = trimmedProtocolDate,
            oldMeterSerial = trimmedOldSerial,
            oldMeterProductionDate = trimmedOldManufactureDate,
            oldWaterType = oldWaterTypeValue,
            oldSealNumber = trimmedOldSealNumber,
            newMeterSerial = trimmedNewSerial,
            newWaterType = newWaterTypeValue,
            newSealNumber = trimmedNewSealNumber,
            idempotencyKey = idempotencyKey
        )
    )
}
