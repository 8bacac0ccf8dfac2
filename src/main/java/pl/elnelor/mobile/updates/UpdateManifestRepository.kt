/*
 * Fetches the employee-channel update manifest with a session token and an optional ETag, and
 * turns every outcome into an UpdateManifestFetchResult. A 304 gives NotModified, other non-2xx
 * statuses or errors give Failure, and a 2xx body that passes UpdateManifestPolicy.parse gives
 * Fresh. Each call opens its own connection and closes it in finally.
 */
package pl.elnelor.mobile.updates

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException

internal class UpdateManifestRepository(
    private val baseUrl: String,
) {
    fun fetch(
        sessionToken: String,
        currentVersionCode: Int,
        etag: String?,
        lastAcceptedVersionCode: Int?,
    ): UpdateManifestFetchResult {
        // A blank token returns before any network request is made.
        if (sessionToken.isBlank()) {
            return UpdateManifestFetchResult.Failure(null, "UPDATE_AUTH_REQUIRED", null)
        }
        // trimEnd stops a trailing slash in baseUrl from producing a double slash before /api.
        val endpoint = "${baseUrl.trimEnd('/')}/api/update-manifest?channel=employee" +
            "&currentVersionCode=$currentVersionCode"
        // A malformed URL, or a connection that is not HTTP (failed cast), is reported as a
        // network failure.
        val connection = runCatching {
            URL(endpoint).openConnection() as HttpURLConnection
        }.getOrNull() ?: return UpdateManifestFetchResult.Failure(null, "UPDATE_NETWORK_UNAVAILABLE", null)

        connection.apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            useCaches = false
            // Redirects are not followed, so a 3xx lands in the failure branch.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $sessionToken")
            setRequestProperty("Cache-Control", "no-cache, max-age=0, must-revalidate")
            // A cached ETag lets the server answer 304 instead of resending the body.
            if (!etag.isNullOrBlank()) setRequestProperty("If-None-Match", etag)
        }

        return try {
            val status = connection.responseCode
            // The header value is capped at 128 characters.
            val correlationId = connection.getHeaderField("X-Correlation-ID")?.take(128)
            when {
                status == 304 -> UpdateManifestFetchResult.NotModified(connection.getHeaderField("ETag"))
                // Retry-After is read only as whole seconds; the HTTP-date form gives null.
                status !in 200..299 -> UpdateManifestFetchResult.Failure(
                    httpStatus = status,
                    code = UpdateManifestPolicy.errorCodeForHttp(status),
                    correlationId = correlationId,
                    retryAfterSeconds = connection.getHeaderField("Retry-After")?.toLongOrNull(),
                )
                else -> {
                    val payload = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // The correlation id from the headers is attached after parsing, since
                    // fromFields always leaves it null.
                    val manifest = UpdateManifestPolicy.parse(
                        payload = payload,
                        responseEtag = connection.getHeaderField("ETag"),
                        baseUrl = baseUrl,
                        currentVersionCode = currentVersionCode,
                        lastAcceptedVersionCode = lastAcceptedVersionCode,
                    ).copy(correlationId = correlationId)
                    UpdateManifestFetchResult.Fresh(manifest)
                }
            }
        } catch (_: IllegalArgumentException) {
            // require failures from fromFields land here as 422 with no correlation id, even
            // though the server returned 2xx.
            UpdateManifestFetchResult.Failure(422, "MANIFEST_INVALID", null)
        } catch (_: JSONException) {
            UpdateManifestFetchResult.Failure(422, "MANIFEST_INVALID", null)
        } catch (_: IOException) {
            UpdateManifestFetchResult.Failure(null, "UPDATE_NETWORK_UNAVAILABLE", null)
        } finally {
            // Runs on every path after the connection opens, including the error paths.
            connection.disconnect()
        }
    }
}
