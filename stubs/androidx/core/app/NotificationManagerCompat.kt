// Stands in for androidx.core.app.NotificationManagerCompat (androidx.core): posts through the framework's
// NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
    fun notify(id: Int, notification: Notification) {
        manager.notify(id, notification)
    }

    companion object {
        fun from(context: Context) =
            NotificationManagerCompat(context.getSystemService(NotificationManager::class.java)!!)
    }
}
