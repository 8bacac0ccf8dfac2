/*
 * Possible outcomes of evaluating an update manifest against the running app.
 */
package pl.elnelor.mobile.updates

enum class UpdateManifestState {
    CURRENT,
    NO_UPDATE,
    OPTIONAL_UPDATE,
    MANDATORY_UPDATE,
    STALE_MANIFEST,
    INVALID_MANIFEST,
}
