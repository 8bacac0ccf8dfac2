package pl.elnelor.mobile.ui

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn
import pl.elnelor.mobile.tracking.WorkTrackingService
import pl.elnelor.mobile.tracking.WorkTrackingStore
import pl.elnelor.mobile.updates.UpdateManifestStore

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FieldToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun show(content: @Composable () -> Unit, block: AppScreen.() -> Unit) {
        StandIn.server
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content)
        runDesktopComposeUiTest(width = 480, height = 960) {
            setContent { activity.content!!.invoke() }
            AppScreen(this, activity).apply { idle() }.block()
        }
    }

    @Test
    fun trackingQueuesAFixSendsItAndTheMapLoadsThatDay() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val store = WorkTrackingStore(app).apply { setWorkerIdentity("annanowak", "Anna Nowak", "TECHNICIAN") }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        show({ WorkTrackingBody(remember { mutableStateOf("") }) }) {
            tap("Rozpocznij")
            val service = Robolectric.buildService(WorkTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            val deadline = System.currentTimeMillis() + 20_000
            while ("checkpoint" !in store.pendingEventsJsonArray() && System.currentTimeMillis() < deadline) {
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 50.8661; longitude = 20.6286; accuracy = 9f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                idle()
            }
            tap("Synchronizuj teraz")
            idle()
            assertTrue(hasText("Wyslano 1 zdarzen"))
            tap("Zatrzymaj")
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertFalse(store.isTrackingEnabled())
            service.destroy()

            val window = activity.findViewById<ViewGroup>(android.R.id.content)!!
            val page = shadowOf((0 until window.childCount).map(window::getChildAt).filterIsInstance<WebView>().single()).lastLoadDataWithBaseURL
            assertEquals(BuildConfig.BASE_URL, page.baseUrl)
            val endpoints = Regex("""const (endpoint|analysisEndpoint) = "([^"]+)"""").findAll(page.data).associate { it.groupValues[1] to it.groupValues[2] }
            assertFalse(JSONObject(URL(endpoints.getValue("analysisEndpoint")).readText()).getBoolean("hasAnalysis"))
            val point = JSONObject(URL(endpoints.getValue("endpoint")).readText()).getJSONArray("items").getJSONObject(0)
            assertEquals(50.8661, point.getDouble("lat"), 0.0)
        }
    }

    @Test
    fun reminderDiagnosticsSchedulesTheTestAlarmAndOpensTheSettings() {
        show({ ReminderDiagnosticsBody() }) {
            tap("Zaplanuj testowy alarm za 60 s")
            idle()
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            assertEquals(60_000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 5_000.0)
            assertTrue(hasText("Zapamietane przypomnienia: 1"))
            tap("Ustawienia powiadomien")
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun theGateOffersTheUpdateAndTheApkIsCheckedAndHandedToTheInstaller() {
        StandIn.server
        val user = runBlocking { AuthRepository(BackendRepository(BuildConfig.BASE_URL)).authenticateWithStatus("marta.admin", "Admin-2024") }.user!!
        val gate = mutableStateOf(VersionGateState())
        runBlocking { checkAppVersion(user.sessionToken, UpdateManifestStore(app), gate) }
        assertTrue(gate.value.updateAvailable && !gate.value.updateRequired)
        assertEquals(1230, gate.value.latestVersionCode)

        val update = mutableStateOf(AppUpdateState())
        show({ AppUpdatePanel(gate, update, remember { mutableStateOf(AuthUiState(currentUser = user)) }) }) {
            tap("Aktualizuj")
            idle()
            val apk = File(update.value.downloadedApkPath!!)
            assertEquals(File("stubs/standin/elnelor-telefon-1230.apk").readText(), apk.readText())
            tap("Aktualizuj")
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            val size = app.contentResolver.query(installer.data!!, null, null, null, null)!!.use { it.moveToFirst(); it.getLong(1) }
            assertEquals(apk.length(), size)
        }
    }
}
