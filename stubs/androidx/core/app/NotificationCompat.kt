// Stands in for androidx.core.app.NotificationCompat (androidx.core): the builder calls the project makes, passed on to
// android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

@Suppress("DEPRECATION")
object NotificationCompat {
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val CATEGORY_STATUS = Notification.CATEGORY_STATUS
    const val DEFAULT_SOUND = Notification.DEFAULT_SOUND
    const val DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()

        fun bigText(text: CharSequence?): BigTextStyle = apply { style.bigText(text) }
    }

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setDefaults(defaults: Int) = apply { builder.setDefaults(defaults) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun build(): Notification = builder.build()
    }
}
