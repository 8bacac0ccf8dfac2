/*
 * Validates a JSON update manifest against the running app's version code and the update server's
 * base URL, and holds small rules for notifications, polling interval and HTTP error codes. parse
 * reads each field through strict helpers that throw UpdateManifestValidationException when a
 * value is missing, blank or not positive, then passes the bundle to fromFields. fromFields checks
 * formats with require, which throws IllegalArgumentException with the error code as its message.
 * It then derives the state from the version codes and builds the final UpdateManifest.
 */
package pl.elnelor.mobile.updates

import java.net.URI
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONObject

internal object UpdateManifestPolicy {
    /**
     * The whole string must be 64 uppercase hex characters. parse uppercases the hash first, so
     * lowercase hex in JSON passes, but lowercase passed straight to fromFields fails.
     */
    private const val SHA256_PATTERN = "[A-F0-9]{64}"
    /**
     * Only a strong quoted ETag matches the whole string. A weak W/"x" form and empty quotes ""
     * are both rejected.
     */
    private const val ETAG_PATTERN = "\"[^\"]+\""

    fun parse(
        payload: String,
        responseEtag: String?,
        baseUrl: String,
        currentVersionCode: Int,
        lastAcceptedVersionCode: Int?,
    ): UpdateManifest {
        val json = JSONObject(payload)
        // optInt falls back to 0, so a missing field and an explicit 0 both fail with the same
        // code.
        val schemaVersion = json.requirePositiveInt("schemaVersion")
        val versionCode = json.requirePositiveInt("versionCode")
        val minSupportedVersion = json.requirePositiveInt("minSupportedVersion")
        val versionName = json.requireNonBlank("versionName")
        val downloadUrl = json.requireNonBlank("downloadUrl")
        val sizeBytes = json.requirePositiveLong("sizeBytes")
        val sha256 = json.requireNonBlank("sha256").uppercase(Locale.ROOT)
        // Optional: a missing value becomes an empty string rather than failing.
        val releaseNotes = json.optString("releaseNotes", "").trim()
        val mandatory = json.optBoolean("mandatory", false)
        val publishedAt = json.requireNonBlank("publishedAt")
        // The cache block itself is mandatory, and both of its values must be positive.
        val cache = json.optJSONObject("cache") ?: throw UpdateManifestValidationException("MANIFEST_INVALID_CACHE")
        val maxAgeSeconds = cache.requirePositiveLong("maxAgeSeconds")
        val revalidateAfter = cache.requirePositiveLong("revalidateAfter")
        // Required even when the response carries an ETag header, because fromFields falls back to
        // it when the header is null or blank.
        val etag = json.requireNonBlank("etag")
        val state = json.requireNonBlank("updateState")

        return fromFields(
            UpdateManifestFields(
                schemaVersion = schemaVersion,
                versionCode = versionCode,
                versionName = versionName,
                minSupportedVersion = minSupportedVersion,
                downloadUrl = downloadUrl,
                sizeBytes = sizeBytes,
                sha256 = sha256,
                releaseNotes = releaseNotes,
                mandatory = mandatory,
                publishedAt = publishedAt,
                cacheMaxAgeSeconds = maxAgeSeconds,
                revalidateAfterSeconds = revalidateAfter,
                declaredEtag = etag,
                declaredState = state,
            ),
            responseEtag = responseEtag,
            baseUrl = baseUrl,
            currentVersionCode = currentVersionCode,
            lastAcceptedVersionCode = lastAcceptedVersionCode,
        )
    }

    fun fromFields(
        fields: UpdateManifestFields,
        responseEtag: String?,
        baseUrl: String,
        currentVersionCode: Int,
        lastAcceptedVersionCode: Int?,
    ): UpdateManifest {
        // The response header ETag wins over the one declared in the payload, unless it is blank.
        val effectiveEtag = responseEtag?.trim()?.takeIf(String::isNotBlank) ?: fields.declaredEtag
        // Rechecked here because fromFields can be called directly without going through parse.
        require(fields.schemaVersion > 0) { "MANIFEST_INVALID_SCHEMA_VERSION" }
        require(fields.sha256.matches(Regex(SHA256_PATTERN))) { "MANIFEST_INVALID_HASH" }
        require(effectiveEtag.matches(Regex(ETAG_PATTERN))) { "MANIFEST_INVALID_ETAG" }
        // OffsetDateTime.parse needs a zone offset, so a timestamp with no offset is rejected.
        require(fields.publishedAt.isIsoTimestamp()) { "MANIFEST_INVALID_PUBLISHED_AT" }
        require(fields.downloadUrl.isAllowedDownloadUrl(baseUrl)) { "MANIFEST_INVALID_DOWNLOAD_URL" }
        // Equal codes pass. Example: with lastAccepted 42, a manifest at 42 is accepted and one at
        // 41 fails.
        require(lastAcceptedVersionCode == null || fields.versionCode >= lastAcceptedVersionCode) {
            "VERSION_OUT_OF_ORDER"
        }

        // The state declared by the server must agree with the one derived from the version codes.
        val state = when {
            // Order matters: the minimum check comes first, so a client below the minimum gets
            // MANDATORY_UPDATE even when a newer version exists. Example with min 12 and version
            // 15: current 10 gives MANDATORY_UPDATE, 13 gives OPTIONAL_UPDATE, 15 gives CURRENT,
            // 16 gives NO_UPDATE. STALE_MANIFEST and INVALID_MANIFEST are never derived here.
            currentVersionCode < fields.minSupportedVersion -> UpdateManifestState.MANDATORY_UPDATE
            currentVersionCode < fields.versionCode -> UpdateManifestState.OPTIONAL_UPDATE
            currentVersionCode == fields.versionCode -> UpdateManifestState.CURRENT
            else -> UpdateManifestState.NO_UPDATE
        }
        // The comparison is exact and case-sensitive against the enum name, so "optional_update"
        // fails.
        require(fields.declaredState == state.name) { "MANIFEST_INVALID_UPDATE_STATE" }

        // mandatory is also forced on when the derived state requires it. correlationId is left
        // null for the caller to fill in with copy.
        return UpdateManifest(
            schemaVersion = fields.schemaVersion,
            versionCode = fields.versionCode,
            versionName = fields.versionName,
            minSupportedVersion = fields.minSupportedVersion,
            downloadUrl = fields.downloadUrl,
            sizeBytes = fields.sizeBytes,
            sha256 = fields.sha256,
            releaseNotes = fields.releaseNotes,
            mandatory = fields.mandatory || state == UpdateManifestState.MANDATORY_UPDATE,
            publishedAt = fields.publishedAt,
            cacheMaxAgeSeconds = fields.cacheMaxAgeSeconds,
            revalidateAfterSeconds = fields.revalidateAfterSeconds,
            etag = effectiveEtag,
            state = state,
            correlationId = null,
        )
    }

    fun isUpdateAvailable(state: UpdateManifestState): Boolean =
        state == UpdateManifestState.OPTIONAL_UPDATE || state == UpdateManifestState.MANDATORY_UPDATE

    /**
     * Example: with lastNotified 20, an OPTIONAL_UPDATE manifest at 21 notifies, while 20, or any
     * CURRENT or NO_UPDATE state, does not.
     */
    fun shouldNotify(
        manifest: UpdateManifest,
        lastNotifiedVersionCode: Int,
    ): Boolean =
        isUpdateAvailable(manifest.state) && manifest.versionCode > lastNotifiedVersionCode

    /**
     * Only a lower bound of 15 is enforced: 5 becomes 15, and 600 stays 600.
     */
    fun clampIntervalMinutes(requestedMinutes: Long): Long = requestedMinutes.coerceAtLeast(15L)

    /**
     * Every 5xx collapses to one code. Unlisted statuses keep their number, so 302 becomes
     * UPDATE_MANIFEST_HTTP_302.
     */
    fun errorCodeForHttp(status: Int): String =
        when (status) {
            401 -> "UPDATE_AUTH_REQUIRED"
            403 -> "UPDATE_FORBIDDEN_OR_CHANNEL_MISMATCH"
            404 -> "MANIFEST_NOT_FOUND"
            409 -> "VERSION_OUT_OF_ORDER"
            422 -> "MANIFEST_INVALID"
            429 -> "UPDATE_RATE_LIMITED"
            in 500..599 -> "UPDATE_MANIFEST_INTERNAL_ERROR_SANITIZED"
            else -> "UPDATE_MANIFEST_HTTP_$status"
        }

    // Only plain HTTPS links on the same host as the base URL are accepted.
    private fun String.isAllowedDownloadUrl(baseUrl: String): Boolean =
        runCatching {
            // A malformed URI throws inside runCatching and yields false. A relative link has a
            // null host and fails the host checks.
            val download = URI(this)
            val base = URI(baseUrl)
            download.scheme.equals("https", ignoreCase = true) &&
                !download.host.isNullOrBlank() &&
                download.host.equals(base.host, ignoreCase = true) &&
                download.userInfo.isNullOrBlank() &&
                download.query.isNullOrBlank() &&
                download.fragment.isNullOrBlank()
        }.getOrDefault(false)

    private fun String.isIsoTimestamp(): Boolean =
        runCatching { OffsetDateTime.parse(this) }.isSuccess

    /**
     * Values are trimmed before the blank check. The error code embeds the raw key, for example
     * MANIFEST_INVALID_versionName.
     */
    private fun JSONObject.requireNonBlank(name: String): String =
        optString(name, "").trim().takeIf(String::isNotBlank)
            ?: throw UpdateManifestValidationException("MANIFEST_INVALID_$name")

    private fun JSONObject.requirePositiveInt(name: String): Int {
        val value = optInt(name, 0)
        if (value <= 0) throw UpdateManifestValidationException("MANIFEST_INVALID_$name")
        return value
    }

    private fun JSONObject.requirePositiveLong(name: String): Long {
        val value = optLong(name, 0L)
        if (value <= 0L) throw UpdateManifestValidationException("MANIFEST_INVALID_$name")
        return value
    }
}
