// Stands in for androidx.core.content.ContextCompat (androidx.core): the calls the project makes, answered by the
// Android framework itself.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
