// Stands in for androidx.compose.ui.platform.LocalContext (Android-only Compose UI; the desktop Compose
// in the build lacks it). setContent of the activity stand-in provides the activity.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
