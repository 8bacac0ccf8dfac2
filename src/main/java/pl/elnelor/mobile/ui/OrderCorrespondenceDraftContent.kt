/*
 * Holds the subject, body, document and report JSON text of one correspondence draft.
 */
package pl.elnelor.mobile.ui

data class OrderCorrespondenceDraftContent(
    val subject: String,
    val bodyText: String,
    val documentText: String,
    val reportDataJson: String,
)
