// Stands in for androidx.activity.compose (setContent, rememberLauncherForActivityResult,
// ManagedActivityResultLauncher) of the AndroidX activity-compose library, which cannot be had here.
// setContent keeps the content on the activity with LocalContext set to it; a launcher starts its
// contract's intent from that activity and hands the parsed result to its callback.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = { CompositionLocalProvider(LocalContext provides activity, content = content) }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    val contract: ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        activity.launchForResult(contract.createIntent(activity, input)) { resultCode, data ->
            onResult(contract.parseResult(resultCode, data))
        }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity, contract) {
        ManagedActivityResultLauncher(activity, contract) { currentOnResult.value(it) }
    }
}
