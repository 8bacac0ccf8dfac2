/*
 * Wraps openLocationSettings in a lambda that captures the context and status state, for use where
 * a () -> Unit callback is expected.
 */
package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun openLocationSettingsAction(
    context: Context,
    geoportalStatus: MutableState<String>
): () -> Unit = {
    openLocationSettings(context, geoportalStatus)
}
