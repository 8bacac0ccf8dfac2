/*
 * Groups titled fill values for one target and reads them back by key.
 */
package pl.elnelor.mobile.ui

internal data class TestFieldFillOption(
    val target: TestFieldFillTarget,
    val title: String,
    val pathLabel: String,
    val description: String,
    val fields: List<TestFieldFillValue>,
) {
    /**
     * On duplicate keys the first match wins, and a missing key yields an empty string.
     */
    fun valueFor(key: TestFieldFillKey): String = fields.firstOrNull { it.key == key }?.value.orEmpty()
}
