/*
 * Holds a source id with an optional label and excerpt, both empty by default.
 */
package pl.elnelor.mobile.data

data class CreateOrderAudioEvidence(
    val sourceId: String,
    val label: String = "",
    val excerpt: String = ""
)
