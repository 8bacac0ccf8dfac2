/*
 * Carries a technician's report on one order, with every field kept as a plain string.
 */
package pl.elnelor.mobile.data

/**
 * As a data class, equals, hashCode and copy cover all eleven fields, and time, cash and invoice
 * values stay unparsed.
 */
data class TechnicianNotePayload(
    val orderId: String,
    val address: String,
    val submittedBy: String,
    val submittedRole: String,
    val workingTime: String,
    val material: String,
    val findings: String,
    val workDone: String,
    val cashCollected: String,
    val invoiceData: String,
    val photosInfo: String,
)
