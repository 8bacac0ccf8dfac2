/*
 * Reads recent SMS inbox items through the application context.
 */
package pl.elnelor.mobile.ui

import android.content.Context

internal fun openSmsPickerAfterPermission(context: Context): List<SmsInboxItem> {
    return context.applicationContext.readRecentSmsInbox()
}
