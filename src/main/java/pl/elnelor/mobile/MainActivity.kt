/*
 * Turns incoming intents into Compose state for the root screen. onCreate and onNewIntent both
 * pass each intent to takeIntent, which writes into two mutable states held by the activity. Those
 * same state objects are passed to ElnelorApp, so a later intent shows up as a state change rather
 * than as a new screen. extractSharedOrderText decides which intents count as a shared text.
 */
package pl.elnelor.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import pl.elnelor.mobile.ui.ElnelorApp
import pl.elnelor.mobile.ui.theme.ElnelorTheme
import pl.elnelor.mobile.updates.UpdateNotification

/**
 * Returns text only for ACTION_SEND with a text MIME type. The extra is trimmed, and a blank or
 * missing extra gives null, so "  order 5 \n" becomes "order 5".
 */
fun extractSharedOrderText(intent: Intent?): String? {
    if (intent?.action != Intent.ACTION_SEND) return null
    // A null type becomes empty, which fails the prefix check below.
    val type = intent.type.orEmpty()
    if (!type.startsWith("text/")) return null
    return intent.getStringExtra(Intent.EXTRA_TEXT)
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

/**
 * The launcher and share target. A text shared to the app and the update notification's request
 * reach the app as state, on the first start and through onNewIntent alike.
 */
class MainActivity : ComponentActivity() {
    /**
     * Holds the last shared text. The same object is given to ElnelorApp, so writes here recompose
     * it.
     */
    private val sharedOrderText = mutableStateOf<String?>(null)
    private val openUpdateRequested = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first composition already sees the launch intent's values.
        takeIntent(intent)
        setContent {
            ElnelorTheme {
                // Reads the activity's current intent when composing; with the check returning
                // false, ElnelorApp is always shown.
                if (isEmployeeTestQaIntent(intent)) {
                    EmployeeTestQaEntrypoint()
                } else {
                    ElnelorApp(sharedOrderText = sharedOrderText, openUpdateRequested = openUpdateRequested)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        takeIntent(intent)
    }

    private fun takeIntent(intent: Intent?) {
        // Only a non-null result overwrites, so an intent without shared text keeps the earlier
        // text.
        extractSharedOrderText(intent)?.let { sharedOrderText.value = it }
        // This class only ever sets the flag to true; nothing here resets it.
        if (intent?.getBooleanExtra(UpdateNotification.EXTRA_OPEN_UPDATE, false) == true) {
            openUpdateRequested.value = true
        }
    }
}
