/*
 * Result of a parking mail command, parsed with blank-field defaults.
 */
package pl.elnelor.mobile.data

data class ParkingBarrierMailCommandResponse(
    val status: String,
    val mailLogId: String,
    val dryRun: Boolean,
)
