package pl.elnelor.mobile.ui

/**
 * Declared order sets ordinal and compareTo ranking; reordering changes urgency comparisons.
 */
private enum class OpenOrderPriorityLevel { NORMAL, MEDIUM, URGENT }
