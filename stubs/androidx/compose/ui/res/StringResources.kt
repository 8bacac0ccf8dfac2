// Stands in for androidx.compose.ui.res.stringResource(Int) (Android-only Compose UI): the string of
// the app's resources, read through LocalContext.
package androidx.compose.ui.res

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(@StringRes id: Int): String = LocalContext.current.resources.getString(id)
