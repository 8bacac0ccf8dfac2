/*
 * Stubs a test entry: the intent check returns false and the composable draws nothing.
 */
package pl.elnelor.mobile

import android.content.Intent
import androidx.compose.runtime.Composable

fun isEmployeeTestQaIntent(intent: Intent?): Boolean = false

@Composable
fun EmployeeTestQaEntrypoint() {
}
