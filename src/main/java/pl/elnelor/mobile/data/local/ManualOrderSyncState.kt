/*
 * Lists the four sync states a manual order can be in.
 */
package pl.elnelor.mobile.data.local

enum class ManualOrderSyncState {
    LOCAL,
    SENDING,
    SERVER,
    ERROR,
}
