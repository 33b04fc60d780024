/*
 * Launches the app through its launcher intent and checks the bottom navigation titles, then
 * checks that the application class set up the theme colours and that the update and download
 * broadcasts reach their receivers. The second test sends UPDATE_ACTION and expects a repeating
 * alarm that starts UpdateService, then sends ACTION_DOWNLOAD and expects one pending job carrying
 * its extras.
 */
package com.renledor

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renledor.core.theme.ThemeHelper
import com.renledor.core.update.service.UpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts from its launcher intent, as the system starts it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsTheFiveDestinations() {
        val nav = openLauncher().findViewById<BottomNavigationView>(R.id.nav_view)
        val titles = (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() }
        assertEquals(listOf("Catalogue", "Favourites", "Recent", "Downloads", "Settings"), titles)
    }

    @Test
    fun applicationAppliesThemeAndRegistersBothReceivers() {
        val app = RuntimeEnvironment.getApplication()
        // Application here is the app's own class in this package, not the platform one, which is
        // not imported.
        assertTrue(app is Application)
        // The default theme, 1, takes the resource colours.
        assertEquals(ContextCompat.getColor(app, R.color.black), ThemeHelper.colorText!!.defaultColor)
        assertEquals(ContextCompat.getColor(app, R.color.light_grey), ThemeHelper.colorHistory!!.defaultColor)

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // No alarm exists before the broadcast, so the one found later comes from the update
        // receiver.
        assertEquals(null, alarms.nextScheduledAlarm)
        app.sendBroadcast(Intent("UPDATE_ACTION"))
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        val started = shadowOf(alarm!!.operation).savedIntent
        assertEquals(UpdateService::class.java.name, started.component!!.className)
        assertTrue(shadowOf(alarm.operation).isServiceIntent)

        app.sendBroadcast(Intent("ACTION_DOWNLOAD").putExtra("manga", "Berserk").putExtra("chapter", 3))
        shadowOf(Looper.getMainLooper()).idle()
        // single fails unless exactly one job is pending.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals("Berserk", job.extras.getString("manga"))
        assertEquals(3, job.extras.getInt("chapter"))
    }
}
