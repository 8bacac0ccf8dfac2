/*
 * Suspend wrapper that passes the requester's login, role and URL to the repository and returns
 * its downloaded protocol file.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.WaterMeterProtocolFile

suspend fun fetchWaterMeterProtocolFile(
    repository: BackendRepository,
    requesterLogin: String,
    requesterRole: String,
    url: String
): WaterMeterProtocolFile {
    return repository.downloadWaterMeterProtocolFile(requesterLogin, requesterRole, url)
}
