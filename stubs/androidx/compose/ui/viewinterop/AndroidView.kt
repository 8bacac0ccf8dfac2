// Stands in for androidx.compose.ui.viewinterop.AndroidView (Android-only Compose UI; the desktop Compose in the build
// lacks it): on Android's main thread the view is made once by factory with LocalContext's context and put in the
// activity's window while it is in composition, and update runs on it after every composition that passes a new
// update. The view keeps the modifier's place; Compose does not draw it here.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

private class ViewHolder<T : View> {
    var view: T? = null
}

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val mainThread = remember { Handler(Looper.getMainLooper()) }
    val holder = remember(context) { ViewHolder<T>() }
    DisposableEffect(holder) {
        val window = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)
        mainThread.post { holder.view = factory(context).also { window?.addView(it) } }
        onDispose { mainThread.post { holder.view?.let { window?.removeView(it) } } }
    }
    SideEffect { mainThread.post { holder.view?.let(update) } }
    Box(modifier)
}
