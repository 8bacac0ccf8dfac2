/*
 * Persists the last accepted update manifest, plus notification and rate-limit markers, in one
 * private SharedPreferences file. save writes every manifest field along with an acceptance
 * timestamp. cachedManifest rebuilds a manifest from those keys only within an hour of that
 * timestamp, and recomputes its state against the running app's version. markNotified feeds
 * lastNotifiedVersionCode, and markRateLimited feeds isRateLimitedNow through a shared not-before
 * timestamp. All writes use apply, so they are asynchronous.
 */
package pl.elnelor.mobile.updates

import android.content.Context

class UpdateManifestStore(context: Context) {
    /**
     * Uses the application context so the store does not keep a shorter-lived context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun etag(): String? = prefs.getString(KEY_ETAG, null)
    /**
     * The -1 default and any zero or negative stored value both read as null, for example before
     * the first save.
     */
    fun lastAcceptedVersionCode(): Int? =
        prefs.getInt(KEY_ACCEPTED_VERSION, -1).takeIf { it > 0 }
    /**
     * Returns 0 when no version has been marked yet.
     */
    fun lastNotifiedVersionCode(): Int = prefs.getInt(KEY_NOTIFIED_VERSION, 0)

    /**
     * Writes every field in one editor batch, with the current time as acceptance time; state is
     * stored by enum name, which cachedManifest parses back with valueOf.
     */
    fun save(manifest: UpdateManifest) {
        prefs.edit()
            .putString(KEY_ETAG, manifest.etag)
            .putInt(KEY_ACCEPTED_VERSION, manifest.versionCode)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .putString(KEY_VERSION_NAME, manifest.versionName)
            .putInt(KEY_MIN_SUPPORTED, manifest.minSupportedVersion)
            .putString(KEY_DOWNLOAD_URL, manifest.downloadUrl)
            .putLong(KEY_SIZE, manifest.sizeBytes)
            .putString(KEY_SHA256, manifest.sha256)
            .putString(KEY_RELEASE_NOTES, manifest.releaseNotes)
            .putBoolean(KEY_MANDATORY, manifest.mandatory)
            .putString(KEY_PUBLISHED_AT, manifest.publishedAt)
            .putLong(KEY_CACHE_MAX_AGE, manifest.cacheMaxAgeSeconds)
            .putLong(KEY_REVALIDATE_AFTER, manifest.revalidateAfterSeconds)
            .putString(KEY_STATE, manifest.state.name)
            .apply()
    }

    fun cachedManifest(currentVersionCode: Int): UpdateManifest? {
        val acceptedAt = prefs.getLong(KEY_ACCEPTED_AT, 0L)
        // Zero means save has not run since the file was created or cleared.
        if (acceptedAt <= 0L) return null
        // Cached manifest is trusted for at most one hour.
        val maxAge = 60L * 60L
        // Clamped at zero, so a clock set backwards counts as fresh; a manifest accepted 7,200 s
        // ago gives age 7200 > 3600, so no cache is returned.
        val age = ((System.currentTimeMillis() - acceptedAt).coerceAtLeast(0L) / 1000L)
        if (age > maxAge) return null
        val versionCode = prefs.getInt(KEY_ACCEPTED_VERSION, -1)
        // A missing or unknown state name makes valueOf throw, runCatching turns that into null,
        // and the elvis returns null.
        val state = prefs.getString(KEY_STATE, null)
            ?.let { raw -> runCatching { UpdateManifestState.valueOf(raw) }.getOrNull() }
            ?: return null
        // Because && binds tighter than ||, this rejects a non-positive version code, or a stored
        // state that is none of CURRENT, NO_UPDATE or a state isUpdateAvailable accepts.
        if (versionCode <= 0 || !UpdateManifestPolicy.isUpdateAvailable(state) && state != UpdateManifestState.CURRENT && state != UpdateManifestState.NO_UPDATE) {
            return null
        }
        // Any required field that is missing or non-positive returns null from inside the argument
        // list; schemaVersion and correlationId are not stored and get fixed values.
        return UpdateManifest(
            schemaVersion = 1,
            versionCode = versionCode,
            versionName = prefs.getString(KEY_VERSION_NAME, null) ?: return null,
            minSupportedVersion = prefs.getInt(KEY_MIN_SUPPORTED, -1).takeIf { it > 0 } ?: return null,
            downloadUrl = prefs.getString(KEY_DOWNLOAD_URL, null) ?: return null,
            sizeBytes = prefs.getLong(KEY_SIZE, -1L).takeIf { it > 0L } ?: return null,
            sha256 = prefs.getString(KEY_SHA256, null) ?: return null,
            releaseNotes = prefs.getString(KEY_RELEASE_NOTES, "") ?: "",
            mandatory = prefs.getBoolean(KEY_MANDATORY, false),
            publishedAt = prefs.getString(KEY_PUBLISHED_AT, null) ?: return null,
            cacheMaxAgeSeconds = prefs.getLong(KEY_CACHE_MAX_AGE, 0L),
            revalidateAfterSeconds = prefs.getLong(KEY_REVALIDATE_AFTER, 0L),
            etag = etag().orEmpty(),
            state = when {
                // State is recomputed for the running version, not read from storage: with min 42
                // and version 45, current 40 gives MANDATORY_UPDATE, 43 OPTIONAL_UPDATE, 45
                // CURRENT and 46 NO_UPDATE.
                currentVersionCode < prefs.getInt(KEY_MIN_SUPPORTED, versionCode) -> UpdateManifestState.MANDATORY_UPDATE
                currentVersionCode < versionCode -> UpdateManifestState.OPTIONAL_UPDATE
                currentVersionCode == versionCode -> UpdateManifestState.CURRENT
                else -> UpdateManifestState.NO_UPDATE
            },
            correlationId = null,
        )
    }

    fun markNotified(versionCode: Int) {
        prefs.edit().putInt(KEY_NOTIFIED_VERSION, versionCode).apply()
    }

    fun markRateLimited(retryAfterSeconds: Long?) {
        val retryMinutes: Long = 15
        // A null or shorter retryAfterSeconds becomes 900 s (15 × 60), while 3,600 stays 3,600.
        val delaySeconds = (retryAfterSeconds ?: retryMinutes * 60L)
            .coerceAtLeast(retryMinutes * 60L)
        prefs.edit().putLong(KEY_NOT_BEFORE, System.currentTimeMillis() + delaySeconds * 1_000L).apply()
    }

    /**
     * The default of 0 means no window has been set.
     */
    fun isRateLimitedNow(): Boolean = System.currentTimeMillis() < prefs.getLong(KEY_NOT_BEFORE, 0L)

    /**
     * Removes every key in the file, including etag, notified version and not-before, not only the
     * manifest fields.
     */
    fun clearPending() {
        prefs.edit()
            .clear()
            .apply()
    }

    private companion object {
        const val PREFS_NAME = "elnelor_update_manifest_v1"
        const val KEY_ETAG = "etag"
        const val KEY_ACCEPTED_VERSION = "accepted_version"
        const val KEY_ACCEPTED_AT = "accepted_at"
        const val KEY_VERSION_NAME = "version_name"
        const val KEY_MIN_SUPPORTED = "min_supported"
        const val KEY_DOWNLOAD_URL = "download_url"
        const val KEY_SIZE = "size"
        const val KEY_SHA256 = "sha256"
        const val KEY_RELEASE_NOTES = "release_notes"
        const val KEY_MANDATORY = "mandatory"
        const val KEY_PUBLISHED_AT = "published_at"
        const val KEY_CACHE_MAX_AGE = "cache_max_age"
        const val KEY_REVALIDATE_AFTER = "revalidate_after"
        const val KEY_STATE = "state"
        const val KEY_NOTIFIED_VERSION = "notified_version"
        const val KEY_NOT_BEFORE = "not_before"
    }
}
