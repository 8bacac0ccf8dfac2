/*
 * Fetches the update manifest from the build's base URL, passing the session token plus the ETag
 * and last accepted version code read from the store.
 */
package pl.elnelor.mobile.ui

import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.updates.UpdateManifestFetchResult
import pl.elnelor.mobile.updates.UpdateManifestRepository
import pl.elnelor.mobile.updates.UpdateManifestStore

internal suspend fun fetchUpdateManifest(
    sessionToken: String,
    updateManifestStore: UpdateManifestStore,
): UpdateManifestFetchResult {
    // A new repository is created on every call.
    return UpdateManifestRepository(baseUrl = BuildConfig.BASE_URL).fetch(
        sessionToken = sessionToken,
        // Version code of this build
        currentVersionCode = BuildConfig.VERSION_CODE,
        etag = updateManifestStore.etag(),
        lastAcceptedVersionCode = updateManifestStore.lastAcceptedVersionCode(),
    )
}
