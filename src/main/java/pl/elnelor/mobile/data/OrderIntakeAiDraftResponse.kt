/*
 * Holds a draft order's address parts, category, scope, descriptions, reporter, contact phone and
 * priority as plain strings.
 */
package pl.elnelor.mobile.data

/**
 * All thirteen fields are required, non-null Strings with no defaults; missingFields and warnings
 * are each a single string, not a list.
 */
data class OrderIntakeAiDraftResponse(
    val address: String,
    val street: String,
    val buildingNumber: String,
    val localNumber: String,
    val category: String,
    val scope: String,
    val description: String,
    val placeDescription: String,
    val reportedBy: String,
    val contactPhone: String,
    val priority: String,
    val missingFields: String,
    val warnings: String
)
