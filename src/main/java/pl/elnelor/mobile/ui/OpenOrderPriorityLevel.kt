package pl.elnelor.mobile.ui

/**
 * Declared order sets ordinal and compareTo ranking; reordering changes urgency comparisons.
 */
internal enum class OpenOrderPriorityLevel {
    NORMAL, MEDIUM, URGENT;

    companion object {
        /** The order's priority text ("awaryjny", "pilny", anything else) as a level. */
        fun of(priority: String): OpenOrderPriorityLevel = when (priority.trim().lowercase()) {
            "awaryjny" -> URGENT
            "pilny" -> MEDIUM
            else -> NORMAL
        }
    }
}
