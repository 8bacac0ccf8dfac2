/*
 * Describes one HTTP request; the body defaults to an empty byte array.
 */
package pl.elnelor.mobile.data

data class TestSessionHttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val body: ByteArray = ByteArray(0),
)
