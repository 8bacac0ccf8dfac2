/*
 * Describes a file attached to a correspondence item: its identity, size, hash and availability,
 * plus open and download actions. sizeBytes is null when the size is not known.
 */
package pl.elnelor.mobile.data

data class OrderCorrespondenceAttachment(
    val attachmentId: String = "",
    val name: String = "",
    val mimeType: String = "",
    val sizeBytes: Long? = null,
    val sha256: String = "",
    val kind: String = "",
    val availability: String = "",
    val openAction: OrderCorrespondenceAction = OrderCorrespondenceAction(),
    val downloadAction: OrderCorrespondenceAction = OrderCorrespondenceAction(),
)
