/*
 * Describes a locally recorded audio file, with its size, duration and idempotency key.
 */
package pl.elnelor.mobile.data

data class CreateOrderAudioRecognitionRequest(
    val localFilePath: String,
    val fileSizeBytes: Long,
    val durationMillis: Long,
    val idempotencyKey: String
)
