/*
 * Derives repeatable IDs from text parts by hashing the normalized parts with SHA-1 and appending
 * the first 16 hex digits to the prefix.
 */
package pl.elnelor.mobile.data

import java.security.MessageDigest
import java.util.Locale

object StableIds {
    fun entity(prefix: String, vararg parts: String): String {
        // Case, surrounding spaces and blank parts are ignored, so (" A", "", "b") gives the same
        // ID as ("a", "b").
        val normalized = parts.map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }.joinToString(separator = "|")
        // With no non-blank parts, every call with the same prefix returns this one shared ID.
        if (normalized.isBlank()) return "$prefix-empty"
        val digest = MessageDigest.getInstance("SHA-1").digest(normalized.toByteArray(Charsets.UTF_8))
        val hash = digest.joinToString(separator = "") { "%02x".format(it) }.take(16)
        return "$prefix-$hash"
    }
}
