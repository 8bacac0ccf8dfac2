/*
 * Holds one reviewable record entirely as strings: file, type, status, order, address, submitter
 * and role, plus reported time, material, findings, work, cash, invoice and photo details.
 */
package pl.elnelor.mobile.data

data class ReviewItem(
    val fileName: String,
    val type: String,
    val status: String,
    val savedAt: String,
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
    val photosInfo: String
)
