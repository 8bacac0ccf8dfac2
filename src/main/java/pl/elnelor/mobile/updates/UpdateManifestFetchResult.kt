package pl.elnelor.mobile.updates

/** Classified fetch outcomes: a fresh manifest, not modified, or a failure. */
sealed interface UpdateManifestFetchResult {
    data class Fresh(val manifest: UpdateManifest) : UpdateManifestFetchResult
    data class NotModified(val etag: String?) : UpdateManifestFetchResult
    /**
     * Status and correlation id are nullable, and retryAfterSeconds is null unless a delay is
     * supplied.
     */
    data class Failure(
        val httpStatus: Int?,
        val code: String,
        val correlationId: String?,
        val retryAfterSeconds: Long? = null,
    ) : UpdateManifestFetchResult
}
