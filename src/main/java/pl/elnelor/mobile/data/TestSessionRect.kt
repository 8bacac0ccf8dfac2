/*
 * Holds a checked rectangle with a derived height and a map form.
 */
package pl.elnelor.mobile.data

data class TestSessionRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * For example, top=5 and bottom=5 fails this require.
     */
    init { require(left >= 0 && top >= 0 && right > left && bottom > top) }
    val height: Int get() = bottom - top
    fun toJson() = mapOf("left" to left, "top" to top, "right" to right, "bottom" to bottom)
}
