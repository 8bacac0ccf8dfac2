/*
 * Describes one listed file by name, size, write time and URL.
 */
package pl.elnelor.mobile.data

data class FileItem(
    val name: String,
    val size: Long,
    val lastWriteTime: String,
    val url: String,
)
