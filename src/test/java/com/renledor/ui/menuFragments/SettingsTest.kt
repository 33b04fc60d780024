/*
 * Checks the settings hub and its settings activities under Robolectric; each test builds the
 * activity it needs and presses its buttons. Results are read from shared preferences, from the
 * database through a MangaViewModel built anew for each test, from the file system, from shadowed
 * system services, and from the intents an activity starts. State that outlives a test is put back
 * in reset: the default Locale, the premium flag on BillingClient and the FirebaseAuth sign-in.
 * Database work started by the screens is awaited with waitFor.
 */
package com.renledor.ui.menuFragments

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.renledor.R
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.CurrentManga
import com.renledor.core.db.model.DownloadManga
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.preference.PreferenceHelper
import com.renledor.core.update.service.UpdateService
import com.renledor.openLauncher
import com.renledor.ui.menuFragments.settingsActivity.AdvertActivity
import com.renledor.ui.menuFragments.settingsActivity.LanguageActivity
import com.renledor.ui.menuFragments.settingsActivity.MoreActivity
import com.renledor.ui.menuFragments.settingsActivity.PolicyActivity
import com.renledor.ui.menuFragments.settingsActivity.SaveActivity
import com.renledor.ui.menuFragments.settingsActivity.ThemeActivity
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings hub and the app's own settings screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val source = "https://readmanga.live"
    /**
     * Captured when the test instance is built, before any language switch, so that reset can
     * restore it.
     */
    private val locale = Locale.getDefault()
    private lateinit var model: MangaViewModel

    @Before
    fun open() {
        // Cleared before the view model is built, so the model cannot pick up a database instance
        // cached by an earlier test.
        MangaDatabase.INSTANCE = null
        model = MangaViewModel(app)
    }

    @After
    fun reset() {
        Locale.setDefault(locale)
        // Clears the premium flag that the custom-theme test sets and signs out its user, so the
        // next test starts unpaid and signed out.
        BillingClient.setPaid("premium.subscribe", false)
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Runs the work queued on the main looper once, without waiting for work on the IO pool.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds: the screens write the database on the IO pool. */
    private fun waitFor(done: () -> Boolean) = idleUntil(10_000, done)

    /**
     * Reads every favourite straight from the DAO on the IO dispatcher and blocks until it
     * returns.
     */
    private fun favourites() = runBlocking(Dispatchers.IO) { model.repository.mangaDao.readFav() }

    /**
     * Opens a new launcher on each call, so the returned settings title shows the language stored
     * at that moment.
     */
    private fun settingsTitle(): String {
        val activity = openLauncher() as FragmentActivity
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
        val view = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single().requireView()
        return view.findViewById<TextView>(R.id.settings).text.toString()
    }

    @Test
    fun languageButtonsSwitchTheStringsShown() {
        assertEquals("Settings", settingsTitle())
        Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
            .findViewById<Button>(R.id.button_lang_ru).performClick()
        // The ru button writes lang=ru to the default preferences, and a launcher opened
        // afterwards reads that choice.
        assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(app).getString("lang", null))
        assertEquals("Настройки", settingsTitle())

        // Switching back to English restores the English title.
        Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
            .findViewById<Button>(R.id.button_lang_en).performClick()
        assertEquals("Settings", settingsTitle())
    }

    @Test
    fun pickingTheDarkThemeStoresItAndRecoloursTheBars() {
        // Tapping the dark card stores theme 0.
        Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
            .findViewById<View>(R.id.dark_card).performClick()
        assertEquals(0, PreferenceHelper.getTheme(app))

        // A second ThemeActivity reads the stored theme: the dark radio is checked, and the status
        // bar and toolbar take mid_black and light_black.
        val screen = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        assertTrue(screen.findViewById<RadioButton>(R.id.choose_dark).isChecked)
        assertEquals(ContextCompat.getColor(app, R.color.mid_black), screen.window.statusBarColor)
        val bars = screen.findViewById<Toolbar>(R.id.toolbar_theme).background as ColorDrawable
        assertEquals(ContextCompat.getColor(app, R.color.light_black), bars.color)
    }

    @Test
    fun onlyAPremiumUserAppliesACustomTheme() {
        // A signed-in user without the premium subscription.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-theme", null))
        val screen = Robolectric.buildActivity(ThemeActivity::class.java).setup().get()
        idle()
        screen.findViewById<Button>(R.id.setting_theme_create).performClick()
        var sheet = ShadowDialog.getLatestDialog()
        // Without premium, the create sheet shows the non_premium notice and hides the apply
        // button.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.non_premium).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.d_theme_apply).visibility)

        // Marks the subscription paid, then idles, so the screen sees the user as premium before
        // the next sheet opens.
        BillingClient.setPaid("premium.subscribe", true)
        idle()
        // The bars' colour is picked from the colour picker's swatches, the first being red.
        screen.findViewById<View>(R.id.transparent_bars_top).performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog()
        // The row of swatches is the first child of the dialog's custom container.
        val swatches = picker.findViewById<ViewGroup>(androidx.appcompat.R.id.custom).getChildAt(0) as ViewGroup
        swatches.getChildAt(0).performClick()
        idle()
        // Picking a swatch closes the picker.
        assertFalse(picker.isShowing)
        screen.findViewById<Button>(R.id.setting_theme_create).performClick()
        sheet = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.non_premium).visibility)
        sheet.findViewById<Button>(R.id.d_theme_apply).performClick()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Applying stores the picked bar colour and a theme value of 2, against 0 for dark in the
        // test above.
        assertEquals(Color.RED, prefs.getInt("colorBars", 0))
        assertEquals(2, prefs.getInt("theme", 0))
    }

    @Test
    fun appliedBackupBringsTheFavouritesBack() {
        // Two favourites in different collections, so the restore must also bring back each one's
        // collection.
        model.addFavManga(FavoriteManga(0, false, "Читаю", "Berserk", "b.png", "/berserk", 2, source))
        model.addFavManga(FavoriteManga(0, false, "Прочитано", "Monster", "m.png", "/monster", 0, source))
        val screen = Robolectric.buildActivity(SaveActivity::class.java).setup().get()
        val newBackup = screen.findViewById<Button>(R.id.new_backup)
        // Waits both for the backup button to have its listener and for both inserts to be stored
        // before pressing it.
        waitFor { newBackup.hasOnClickListeners() && favourites().size == 2 }
        newBackup.performClick()
        val list = screen.findViewById<RecyclerView>(R.id.backups_list)
        // One backup row after one backup.
        waitFor { list.childCount == 1 }

        // Empties the favourites, so that only the backup can bring them back.
        model.deleteAllFavManga()
        waitFor { favourites().isEmpty() }
        list.getChildAt(0).findViewById<Button>(R.id.apply_backup).performClick()
        waitFor { favourites().size == 2 }
        // Sorted by name, so the check ignores restore order; each title must keep its own
        // collection.
        assertEquals(listOf("Berserk" to "Читаю", "Monster" to "Прочитано"), favourites().map { it.name to it.collection }.sortedBy { it.first })
    }

    @Test
    fun removeAllEmptiesTheStorageFolderAndTheDownloads() {
        // Here filesDir/Renledor is itself the storage folder, and it is set as the storage
        // preference below.
        val storage = File(app.filesDir, "Renledor")
        val chapters = (0..1).map { Chapter("Ch $it", "/berserk/$it", path = "$storage/Berserk/$it") }
        chapters.forEach { File(it.path, "1.png").apply { parentFile!!.mkdirs() }.writeText("page") }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storage", storage.path).commit()
        model.addCurrentManga(CurrentManga(0, "", "", "", listOf(), chapters, "Berserk", source))
        model.addDownloadManga(DownloadManga(0, "Berserk", "b.png", "/berserk", source))
        // observeForever keeps the LiveData active, so its value updates without a lifecycle
        // owner.
        val records = model.readDownload().apply { observeForever {} }
        waitFor { records.value?.size == 1 }

        val screen = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        // The screen shows the storage path taken from the preference.
        assertEquals(storage.path, screen.findViewById<TextView>(R.id.place_storage).text.toString())
        screen.findViewById<Button>(R.id.btnRemoveAll).performClick()
        val paths = { runBlocking(Dispatchers.IO) { model.readCurrent("Berserk", source) }!!.chapters.map { it.path } }
        // Remove all clears the download record and sets both chapter paths to empty strings.
        waitFor { records.value?.isEmpty() == true && paths() == listOf("", "") }
        // Unlike deleting a single download, this removes the storage folder itself.
        assertFalse(storage.exists())
    }

    @Test
    fun notificationSwitchSetsAndCancelsTheUpdateAlarm() {
        val screen = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        // Shadow of the alarm service that the screen schedules through.
        val alarms = shadowOf(screen.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val switch = screen.findViewById<SwitchCompat>(R.id.notification)
        // The first tap turns notifications on, which must leave a scheduled alarm whose
        // PendingIntent targets UpdateService.
        switch.performClick()
        idle()
        assertEquals(UpdateService::class.java.name, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.component!!.className)
        // The second tap turns them off and cancels that alarm, so none is left scheduled.
        switch.performClick()
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun policyLinksAndTheContactAddressOpenOtherApps() {
        val policy = Robolectric.buildActivity(PolicyActivity::class.java).setup().get()
        policy.findViewById<View>(R.id.terms).performClick()
        // The terms link starts a view whose data is the terms_url string resource.
        assertEquals(app.getString(R.string.terms_url), shadowOf(policy).nextStartedActivity.dataString)

        // Registers an activity for mailto SENDTO intents in the shadow package manager, so that
        // such an intent resolves to an app.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Compose" }
        })
        val advert = Robolectric.buildActivity(AdvertActivity::class.java).setup().get()
        advert.findViewById<Button>(R.id.EmailAdvert).performClick()
        val sent = shadowOf(advert).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        // The started intent carries exactly one recipient in EXTRA_EMAIL.
        assertEquals(listOf("contact@mail.example"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }
}
