/*
 * Pulls single fields from raw JSON text by regex, taking the first match anywhere in the body.
 */
package pl.elnelor.mobile.data

internal class TestSessionJsonFields(private val body: String) {
    fun string(name: String): String {
        // Only escaped quotes and backslashes are unescaped; a missing field gives an empty
        // string.
        val pattern = Regex("\\\"" + Regex.escape(name) + "\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)\\\"")
        return pattern.find(body)?.groupValues?.get(1)?.replace("\\\"", "\"")?.replace(
            "\\\\",
            "\\",
        ).orEmpty()
    }

    /**
     * toInt keeps the low 32 bits of the Long.
     */
    fun int(name: String): Int = long(name).toInt()

    fun long(name: String): Long {
        val pattern = Regex("\\\"" + Regex.escape(name) + "\\\"\\s*:\\s*(-?\\d+)")
        // A missing or Long-overflowing number gives 0; for 1.5 only 1 is read.
        return pattern.find(body)?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 0L
    }
}
