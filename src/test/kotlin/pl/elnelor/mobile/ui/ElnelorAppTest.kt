package pl.elnelor.mobile.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.elnelor.mobile.MainActivity
import pl.elnelor.mobile.start.AppScreen
import pl.elnelor.mobile.start.StandIn
import standin.seededReviewItems

/** The jobs of the start, each through MainActivity and ElnelorApp against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ElnelorAppTest {
    private fun app(block: AppScreen.() -> Unit) = AppScreen.run(MainActivity::class.java, null, block)

    @Before
    fun seededServer() = StandIn.server.reset()

    /** The body shows the screen's title as a text that is not a chip or a dock button. */
    private fun AppScreen.showsScreen(title: String) =
        nodes().any { title in labels(it) && SemanticsActions.OnClick !in it.config }

    @Test
    fun loginChecksTheFormThenTheServerThenOpensTheHomeShell() = app {
        tap("Zaloguj")
        idle()
        assertTrue(shows("Podaj login"))
        assertTrue(server.userActivity.isEmpty())
        login("marta.admin", "zle-haslo")
        assertTrue(shows("Nieprawidłowy login lub hasło (serwer)"))
        type("Hasło", "Admin-2024")
        tap("Zaloguj")
        idle()
        assertTrue(shows("Marta Administratorka") && shows("Administrator glowny"))
    }

    @Test
    fun firstLoginChangesThePasswordThenOpensTheHomeShell() = app {
        login("jan.nowak", "Start-123")
        assertFalse(shows("Wyloguj"))
        type("Nowe hasło", "Nowe-haslo-1")
        type("Powtórz hasło", "Nowe-haslo-1")
        tap("Ustaw hasło")
        idle()
        assertTrue(shows("Jan Nowak") && shows("Wyloguj"))
        assertEquals("Nowe-haslo-1", server.users.getValue("jan.nowak").password)
    }

    @Test
    fun logoutClearsTheSessionThatANewStartWouldRestore() {
        app { login("adam.przykladowy", "Technik-2024") }
        app {
            assertTrue(shows("Adam Przykladowy"))
            tap("Wyloguj")
            idle()
            assertTrue(shows("Zaloguj"))
        }
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        assertNull(prefs.getString("user_session_token", null))
        app { assertTrue(shows("Zaloguj") && !shows("Wyloguj")) }
    }

    @Test
    fun aDecisionAfterALogoutAndANewLoginIsWrittenToTheNewDatabase() = app {
        login("marta.admin", "Admin-2024")
        tap("Wyloguj")
        idle()
        login("marta.admin", "Admin-2024")
        tap("Do zatwierdzenia")
        idle()
        tap("ul. Polna 3")
        idle()
        tap("Odrzuć")
        idle()
        assertEquals("ODRZUCONE", StandIn.server.seededReviewItems.single().getString("status"))
    }

    @Test
    fun chipsAndSideDockMoveBetweenTheScreensTheRoleMaySee() {
        app {
            login("marta.admin", "Admin-2024")
            tap("Budynki")
            idle()
            assertTrue(showsScreen("Budynki"))
            tap("Menu boczne")
            idle()
            tap("Informacje o budynku")
            idle()
            assertTrue(showsScreen("Informacje o budynku"))
            tap("Wyloguj")
        }
        app {
            login("adam.przykladowy", "Technik-2024")
            assertFalse(shows("Budynki") || shows("Informacje o budynku"))
            tap("Wykonane")
            idle()
            assertTrue(showsScreen("Wykonane"))
        }
    }

    @Test
    fun aFieldTesterSwitchesToAnotherRole() = app {
        login("adam.przykladowy", "Technik-2024")
        assertFalse(shows("Budynki"))
        tap("Techniczny (tester)")
        idle()
        tap("Rola: Administrator glowny")
        idle()
        assertTrue(shows("Administrator glowny (tester)") && shows("Budynki"))
        // Another account that only bears the tester's name is not the tester.
        assertFalse(isFieldTesterIdentity("ola.lokalna", "Adam Przykladowy"))
    }

    @Test
    fun theServersTabLabelsShowOnTheChips() {
        StandIn.server.mobileConfig.put("openOrdersTabLabel", "Zgłoszenia")
        app {
            login("adam.przykladowy", "Technik-2024")
            assertTrue(shows("Zgłoszenia"))
        }
    }
}
