/*
 * Suspend wrapper that loads a saved protocol record from the repository using the requester's
 * login and role.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterProtocolRecord
import pl.elnelor.mobile.data.WaterMeterProtocolSaveResponse

suspend fun loadWaterMeterProtocolRecord(
    repository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    response: WaterMeterProtocolSaveResponse
): WaterMeterProtocolRecord {
    // Only protocolId is read from the save response.
    return repository.getWaterMeterProtocol(requesterLogin, requesterRole, response.protocolId)
}
