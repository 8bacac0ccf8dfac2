package pl.elnelor.mobile.notifications

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    private fun storedCount() = ReminderDiagnostics.snapshot(context).single { it.label == "Zapamietane przypomnienia" }.value

    @Test
    fun scheduleSetsAnAlarmThatOpensTheAlarmScreenAndRemoveForgetsIt() {
        val at = System.currentTimeMillis() + 3_600_000L
        ReminderScheduler.schedule(context, ScheduledReminder("r-1", "Z-17", "Polna 3/4", at, "Spotkanie", "Odczyt wodomierza", false))

        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(at, alarm.triggerAtTime)
        val opened = shadowOf(alarm.operation).savedIntent
        assertEquals(ReminderAlarmActivity::class.java.name, opened.component!!.className)
        assertEquals("r-1", opened.getStringExtra("reminderId"))
        assertEquals("Polna 3/4", opened.getStringExtra("address"))
        assertEquals(false, opened.getBooleanExtra("urgent", true))
        assertEquals("1", storedCount())

        ReminderScheduler.removeStoredReminder(context, "r-1")
        assertEquals("0", storedCount())
        assertNull(alarms.nextScheduledAlarm)
    }
}
