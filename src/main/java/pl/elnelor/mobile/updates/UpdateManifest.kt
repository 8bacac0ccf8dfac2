/*
 * Holds one update manifest's fields: the offered version and its download details, checksum,
 * caching hints and entity tag, plus a processing state and an optional correlation id.
 */
package pl.elnelor.mobile.updates

data class UpdateManifest(
    val schemaVersion: Int,
    val versionCode: Int,
    val versionName: String,
    val minSupportedVersion: Int,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: String,
    val mandatory: Boolean,
    val publishedAt: String,
    val cacheMaxAgeSeconds: Long,
    val revalidateAfterSeconds: Long,
    val etag: String,
    val state: UpdateManifestState,
    val correlationId: String?,
)
