package pl.elnelor.mobile.data

/**
 * A referenced person or company: a stable id and the name as given. EMPTY stands for "none".
 */
data class EntityRef(
    val id: String,
    val name: String
) {
    companion object {
        val EMPTY = EntityRef(id = "", name = "")
    }
}
