/*
 * Gets an accurate device location, tries to open Geoportal 2 at that spot, and writes the outcome
 * to a Compose state string.
 */
package pl.elnelor.mobile.ui.employee

import android.content.Context
import androidx.compose.runtime.MutableState
import pl.elnelor.mobile.tracking.GeoportalLocationOpener
import pl.elnelor.mobile.tracking.GeoportalLocationResult

suspend fun updateGeoportalStatus(context: Context, geoportalStatus: MutableState<String>) {
    when (val result = GeoportalLocationOpener.currentAccurateLocation(context.applicationContext)) {
        is GeoportalLocationResult.Success -> {
            val opened = GeoportalLocationOpener.openGeoportal(context.applicationContext, result.fix)
            // Accuracy is cut down with toInt, so 12.9 m is shown as 12 m; if opened is false,
            // nothing could handle the launch.
            geoportalStatus.value = if (opened) "Geoportal 2: ${result.fix.latitude}, ${result.fix.longitude}, dokladnosc ${result.fix.accuracyMeters.toInt()} m." else "Nie znaleziono aplikacji/przegladarki do otwarcia Geoportal 2."
        }

        is GeoportalLocationResult.Failure -> geoportalStatus.value = result.message
    }
}
