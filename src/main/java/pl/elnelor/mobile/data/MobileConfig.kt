/*
 * Holds the app's tunable settings (refresh intervals, size and duration limits, allowed
 * attachment types, tab labels and feature switches) and converts them to and from a JSON string.
 * toJson writes every field under its own property name, and fromJson reads the same keys back, so
 * a stored string round-trips. fromJson never throws: it falls back to the defaults either for the
 * whole object or key by key.
 */
package pl.elnelor.mobile.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field has a default, so MobileConfig() is a complete fallback configuration. Sizes are in
 * bytes and durations in seconds; for example, 50L * 1024L * 1024L is 52,428,800 bytes.
 */
data class MobileConfig(
    val autoRefreshIntervalMs: Long = 120_000L,
    val reviewPollingIntervalMs: Long = 5_000L,
    val maxAttachmentBytes: Long = 50L * 1024L * 1024L,
    val maxWaterMeterProtocolTotalBytes: Long = 60L * 1024L * 1024L,
    val maxOrderAudioBytes: Long = 25L * 1024L * 1024L,
    val maxOrderAudioDurationSeconds: Long = 15L * 60L,
    val allowedAttachmentMimeTypes: List<String> = listOf(
        "image/*",
        "video/*",
        "application/pdf",
    ),
    val buildingsTabLabel: String = "Budynki",
    val openOrdersTabLabel: String = "Zlecenia otwarte",
    val completedOrdersTabLabel: String = "Wykonane",
    val reviewItemsTabLabel: String = "Do zatwierdzenia",
    val pollingEnabled: Boolean = true,
    val showSyncStatus: Boolean = true,
    val reviewModuleEnabled: Boolean = true,
) {
    fun toJson(): String {
        return JSONObject().apply {
            put("autoRefreshIntervalMs", autoRefreshIntervalMs)
            put("reviewPollingIntervalMs", reviewPollingIntervalMs)
            put("maxAttachmentBytes", maxAttachmentBytes)
            put("maxWaterMeterProtocolTotalBytes", maxWaterMeterProtocolTotalBytes)
            put("maxOrderAudioBytes", maxOrderAudioBytes)
            put("maxOrderAudioDurationSeconds", maxOrderAudioDurationSeconds)
            // The list is wrapped in a JSONArray so that fromJson can read it back with
            // optJSONArray.
            put("allowedAttachmentMimeTypes", JSONArray(allowedAttachmentMimeTypes))
            put("buildingsTabLabel", buildingsTabLabel)
            put("openOrdersTabLabel", openOrdersTabLabel)
            put("completedOrdersTabLabel", completedOrdersTabLabel)
            put("reviewItemsTabLabel", reviewItemsTabLabel)
            put("pollingEnabled", pollingEnabled)
            put("showSyncStatus", showSyncStatus)
            put("reviewModuleEnabled", reviewModuleEnabled)
        }.toString()
    }

    companion object {
        /**
         * Shared fallback, used for a null, blank or unparsable input and for each key that is
         * absent.
         */
        val DEFAULT = MobileConfig()

        /**
         * Returns DEFAULT for null or blank input and for any exception thrown while parsing, such
         * as malformed JSON. Otherwise each absent key takes its DEFAULT value.
         */
        fun fromJson(json: String?): MobileConfig {
            if (json.isNullOrBlank()) {
                return DEFAULT
            }

            return runCatching {
                val root = JSONObject(json)
                // Only the water meter total and the two audio limits are clamped. The intervals
                // and the attachment size are taken as sent, so zero or negative values pass
                // through. For example, an audio size of 30 MiB becomes 26,214,400, a duration of
                // 1200 becomes 900, and 0 becomes 1 for all three clamped fields.
                MobileConfig(
                    autoRefreshIntervalMs = root.optLong("autoRefreshIntervalMs", DEFAULT.autoRefreshIntervalMs),
                    reviewPollingIntervalMs = root.optLong("reviewPollingIntervalMs", DEFAULT.reviewPollingIntervalMs),
                    maxAttachmentBytes = root.optLong("maxAttachmentBytes", DEFAULT.maxAttachmentBytes),
                    maxWaterMeterProtocolTotalBytes = root
                        .optLong("maxWaterMeterProtocolTotalBytes", DEFAULT.maxWaterMeterProtocolTotalBytes)
                        .coerceAtLeast(1L),
                    maxOrderAudioBytes = root.optLong("maxOrderAudioBytes", DEFAULT.maxOrderAudioBytes).coerceIn(1L, 25L * 1024L * 1024L),
                    maxOrderAudioDurationSeconds = root.optLong("maxOrderAudioDurationSeconds", DEFAULT.maxOrderAudioDurationSeconds).coerceIn(1L, 15L * 60L),
                    allowedAttachmentMimeTypes = root.optJSONArray("allowedAttachmentMimeTypes")
                        ?.let { array ->
                            buildList {
                                for (index in 0 until array.length()) {
                                    // Entries are trimmed and blank ones are dropped, so ["
                                    // image/png ", ""] gives [image/png]. If nothing remains, the
                                    // default types are used instead.
                                    array.optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
                                }
                            }.ifEmpty { DEFAULT.allowedAttachmentMimeTypes }
                        }
                        ?: DEFAULT.allowedAttachmentMimeTypes,
                    buildingsTabLabel = root.optString("buildingsTabLabel", DEFAULT.buildingsTabLabel),
                    openOrdersTabLabel = root.optString("openOrdersTabLabel", DEFAULT.openOrdersTabLabel),
                    completedOrdersTabLabel = root.optString("completedOrdersTabLabel", DEFAULT.completedOrdersTabLabel),
                    reviewItemsTabLabel = root.optString("reviewItemsTabLabel", DEFAULT.reviewItemsTabLabel),
                    pollingEnabled = root.optBoolean("pollingEnabled", DEFAULT.pollingEnabled),
                    showSyncStatus = root.optBoolean("showSyncStatus", DEFAULT.showSyncStatus),
                    reviewModuleEnabled = root.optBoolean("reviewModuleEnabled", DEFAULT.reviewModuleEnabled),
                )
            }.getOrElse {
                DEFAULT
            }
        }
    }
}
