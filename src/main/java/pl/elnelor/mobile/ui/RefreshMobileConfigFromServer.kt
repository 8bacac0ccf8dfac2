/*
 * Asks the config repository to refresh from the server through the backend repository and returns
 * the resulting config.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.MobileConfig
import pl.elnelor.mobile.data.MobileConfigRepository

internal suspend fun refreshMobileConfigFromServer(
    mobileConfigRepository: MobileConfigRepository,
    backendRepository: BackendRepository,
): MobileConfig = mobileConfigRepository.refreshFromServer(backendRepository)
