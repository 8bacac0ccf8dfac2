package pl.elnelor.mobile.ui

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.elnelor.mobile.BuildConfig
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.auth.AuthRepository
import pl.elnelor.mobile.auth.DemoUser
import pl.elnelor.mobile.auth.LocalAuthUserStore
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.data.BackendRepository
import pl.elnelor.mobile.data.local.LocalDatabaseRepository
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn
import pl.elnelor.mobile.tracking.WorkTrackingService
import pl.elnelor.mobile.tracking.WorkTrackingStore
import standin.publishedUpdate

/** Work tracking, reminder diagnostics, app updates, new accounts and the parking barrier, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FieldToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sessionPrefs = app.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)

    private fun app(intent: Intent? = null, block: AppScreen.() -> Unit) = AppScreen.run(MainActivity::class.java, intent, block)

    @Before
    fun seededServer() = StandIn.server.reset()

    @Test
    fun theFieldTesterTracksWorkTheQueueReachesTheServerAndTheMapLoadsItsDay() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val store = WorkTrackingStore(app)
        app {
            login("adam.przykladowy", "Technik-2024")
            tap("Mapa GPS")
            idle()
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
            assertTrue(shows("Wyslano 1 zdarzen"))
            tap("Zatrzymaj")
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertFalse(store.isTrackingEnabled())
            service.destroy()

            val window = activity.findViewById<ViewGroup>(android.R.id.content)!!
            val page = shadowOf((0 until window.childCount).map(window::getChildAt).filterIsInstance<WebView>().single()).lastLoadDataWithBaseURL
            assertEquals(BuildConfig.BASE_URL, page.baseUrl)
            val history = Regex("""const endpoint = "([^"]+)"""").find(page.data)!!.groupValues[1]
            // The map is Anna Nowak's; the same call for this worker gives back the fix just sent.
            val point = JSONObject(URL(history.replace("annanowak", "adam.przykladowy")).readText()).getJSONArray("items").getJSONObject(0)
            assertEquals(50.8661, point.getDouble("lat"), 0.0)
        }
    }

    @Test
    fun reminderDiagnosticsSchedulesTheTestAlarmAndOpensTheSettings() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ReminderDiagnosticsBody() }
        AppScreen(activity).apply {
            idle()
            tap("Zaplanuj testowy alarm za 60 s")
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            assertEquals(60_000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 5_000.0)
            assertTrue(shows("Zapamietane przypomnienia: 1"))
            tap("Ustawienia powiadomien")
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun aRegisteredPanelOffersItsActionsUntilItsScreenLeaves() {
        val registry = ContextualActionPanelRegistry()
        val shown = mutableStateOf(true)
        var opened = ""
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ContextualActionPanel(registry)
            if (shown.value) {
                val actions = contextualAttachmentActions("order:Z-17", listOf(" protokol.pdf ", "protokol.pdf", "")) { opened = it }
                RegisterContextualActionPanel(registry, "order:Z-17", 10, "Zlecenie Z-17", actions)
            }
        }
        AppScreen(activity).apply {
            idle()
            tap("Zlecenie Z-17")
            assertFalse(shows("Otwórz plik 2"))
            tap("Otwórz plik 1")
            assertEquals("protokol.pdf", opened)
            shown.value = false
            idle()
            assertFalse(shows("Zlecenie Z-17"))
        }
    }

    @Test
    fun afterLoginTheGateOffersTheUpdateWhoseApkIsCheckedAndHandedToTheInstaller() = app {
        server.publishedUpdate.put("versionCode", 1230).put("versionName", "0.1.1230")
        login("marta.admin", "Admin-2024")
        tap("Szczegóły")
        idle()
        tap("Aktualizuj")
        idle()
        val apk = File(app.cacheDir, "updates/elnelor-telefon-debug.apk")
        assertEquals(File("stubs/standin/elnelor-telefon-debug.apk").readText(), apk.readText())
        tap("Aktualizuj")
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        val size = app.contentResolver.query(installer.data!!, null, null, null, null)!!.use { it.moveToFirst(); it.getLong(1) }
        assertEquals(apk.length(), size)
    }

    @Test
    fun theBackgroundCheckAfterLoginPostsANotificationThatOpensTheUpdatePanel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandIn.server.publishedUpdate.put("versionCode", 1230).put("versionName", "0.1.1230")
        app { login("marta.admin", "Admin-2024") }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        app(shadowOf(notification.contentIntent).savedIntent) {
            assertTrue(shows("Dostępna aktualizacja aplikacji"))
        }
    }

    @Test
    fun anAdminCreatesAnAccountThatLogsInAndChangesItsPassword() = app {
        login("marta.admin", "Admin-2024")
        tap("Administrator glowny")
        tap("Dodaj nowe konto użytkownika")
        type("Login", "ewa.nowa")
        type("Imię i nazwisko", "Ewa Nowa")
        type("Hasło startowe", "Start-456")
        tap("Dodaj konto")
        idle()
        assertEquals("PENDING", server.users.getValue("ewa.nowa").role)
        tap("Wyloguj")
        idle()
        login("ewa.nowa", "Start-456")
        type("Nowe hasło", "Ewa-haslo-1")
        type("Powtórz hasło", "Ewa-haslo-1")
        tap("Ustaw hasło")
        idle()
        assertTrue(shows("Ewa Nowa") && shows("Wyloguj"))
    }

    @Test
    fun withoutTheServerTheNewAccountIsKeptLocallyAsPendingAndCanLogIn() = runBlocking {
        val backend = BackendRepository("http://127.0.0.1:9")
        val auth = AuthRepository(backend, LocalAuthUserStore(app))
        val form = mutableStateOf(CreateUserAccountState("ola.lokalna", "Ola Lokalna", "Start-789"))
        val admin = DemoUser("marta.admin", "", "Marta Administratorka", UserRole.ADMIN)
        createUserAndReport(form.value, form, auth, admin, app, this, false, LocalDatabaseRepository(app), backend, mutableStateOf(true))
        assertEquals("Dodano użytkownika ola.lokalna lokalnie testowo", form.value.message)
        val user = auth.authenticateWithStatus("ola.lokalna", "Start-789").user!!
        assertTrue(user.mustChangePassword && user.role == UserRole.PENDING)
        // The phone keeps no readable password.
        assertFalse("Start-789" in app.getSharedPreferences("elnelor_local_auth_users", Context.MODE_PRIVATE).all.values.toString())
    }

    @Test
    fun aParkingReportWithAnExpiredTokenRefreshesItOnceAndTheServerTakesIt() {
        app { login("marta.admin", "Admin-2024") }
        // The kept session still holds a parking token that has expired since.
        sessionPrefs.edit().putBoolean("user_can_use_parking_barrier", true).putString("user_parking_barrier_access_token", "wygasly").apply()
        app {
            tap("Administrator glowny")
            tap("Bieg parkingowy baz")
            idle()
            type("Telefon kontaktowy", "600100200")
            type("Numer rejestracyjny", "TK 12345")
            type("Dlaczego nie można wyjechać", "Szlaban nie reaguje na pilota")
            tap("Potwierdzam zgłoszenie (wysyłka naprawdę)")
            tap("Wyślij zgłoszenie")
            idle()
            assertTrue(shows("Zgłoszenie parkingowe przekazane (parking-1)."))
        }
        assertNotEquals("wygasly", sessionPrefs.getString("user_parking_barrier_access_token", null))
    }
}
