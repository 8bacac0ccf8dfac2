/*
 * Carries an update manifest's fields as plain values, with no validation or defaults.
 */
package pl.elnelor.mobile.updates

/**
 * All fourteen properties are required, and equality compares every one of them.
 */
data class UpdateManifestFields(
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
    val declaredEtag: String,
    val declaredState: String,
)
