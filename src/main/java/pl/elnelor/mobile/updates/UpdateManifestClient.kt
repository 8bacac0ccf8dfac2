/*
 * Constants shared by update checks: the channel, the check interval and the maximum staleness.
 */
package pl.elnelor.mobile.updates

const val UPDATE_CHANNEL_EMPLOYEE = "employee"

const val UPDATE_MIN_INTERVAL_MINUTES = 15L

const val UPDATE_MAX_STALE_SECONDS = 3_600L
