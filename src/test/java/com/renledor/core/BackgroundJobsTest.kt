/*
 * Drives the chapter download and the new-chapter check end to end under Robolectric: a broadcast
 * or a direct service start, then the job and the service run by hand, then the database, files,
 * broadcasts and notifications are read back. Each test starts from openSites, takes the first
 * catalogue title and stores its details; runDownloadJob and run do the system's part of running
 * the scheduled job and the started IntentService. The download test covers a chapter that fails
 * and one that succeeds, and the update test runs the check twice and then with auto-download on.
 */
package com.renledor.core

import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.preference.PreferenceManager
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.AllManga
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.download.service.DownloadService
import com.renledor.core.jobHelper.JobServiceHelper
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.helper.ParserHelper
import com.renledor.core.parser.io
import com.renledor.core.parser.openSites
import com.renledor.core.parser.sites.RuSources
import com.renledor.core.update.service.UpdateService
import com.renledor.splashScreen.SplashScreen
import java.io.File
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.GraphicsMode

/**
 * The two background jobs, chapter download and new-chapter check, as the broadcasts start them,
 * against the local stand-in for the ReadManga family (stubs/sites). Robolectric neither runs
 * scheduled jobs nor started services, so the test hands each on as the system would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobsTest {
    private val url = RuSources.READMANGA.url!!
    /**
     * Lazy, so the application and its services are fetched at first use inside a test.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val client by lazy { NetworkHelper(app).client }
    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }
    private val scheduler by lazy { app.getSystemService(JobScheduler::class.java) }
    private lateinit var model: MangaViewModel

    @Before
    fun open() {
        model = openSites()
    }

    /** Starts an IntentService and waits until its worker thread has handled the intent. */
    private fun <S : Service> run(service: Class<S>, intent: Intent): S {
        val started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
        val end = System.currentTimeMillis() + 60_000
        // The loop ends when the service stops itself or after 60 seconds; each pass drains the
        // main looper and sleeps 20 ms so the worker thread can progress. On timeout it returns
        // anyway and the later assertions fail.
        while (!shadowOf(started).isStoppedBySelf && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more drain runs whatever the service posted to the main thread as it stopped.
        shadowOf(Looper.getMainLooper()).idle()
        return started
    }

    /** The catalogue lists the title and its title screen stores its details. */
    private fun openTitle(): AllManga {
        val title = io(model) { ParserHelper.getRepository(url)!!.getAllManga(1, url, model, client, null) }[0]
        io(model) { ParserHelper.getCurrentManga(title.urlManga, null, url, model, client, null) }
        return title
    }

    /** Runs the download job that a sent ACTION_DOWNLOAD broadcast scheduled, as the system would. */
    private fun runDownloadJob() {
        // Draining the looper first lets the receiver handle the broadcast and schedule its job.
        shadowOf(Looper.getMainLooper()).idle()
        val job = scheduler.allPendingJobs.single()
        // Only the pending job's id and extras are passed on; the other parts are null.
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)
        // The helper must report no work left pending and start DownloadService, whose intent the
        // next line takes.
        assertFalse(Robolectric.buildService(JobServiceHelper::class.java).create().get().onStartJob(params))
        val service = run(DownloadService::class.java, shadowOf(app).nextStartedService)
        io(service.mangaViewModel) {}
    }

    /**
     * Reads download_manga directly; the caller closes the cursor, as the use blocks do.
     */
    private fun downloaded() = MangaDatabase.INSTANCE!!.openHelper.readableDatabase.query("SELECT name, urlManga FROM download_manga")

    @Test
    fun downloadBroadcastSavesTheChapterPages() {
        val title = openTitle()
        // A chapter the site can't serve stores no path, no Downloads row and no files.
        val stored = io(model) { model.readCurrent(title.name, url) }!!
        io(model) { model.updateCurrent(stored.copy(chapters = stored.chapters.mapIndexed { i, c -> if (i == 2) Chapter(c.name, ":0") else c })) }
        app.sendBroadcast(Intent("ACTION_DOWNLOAD").putExtra("manga", title.name).putExtra("source", url).putExtra("chapter", 2))
        runDownloadJob()
        // The stored list has four chapters and none gained a path.
        assertEquals(listOf("", "", "", ""), io(model) { model.readCurrent(title.name, url) }!!.chapters.map { it.path })
        downloaded().use { assertFalse(it.moveToNext()) }

        app.sendBroadcast(Intent("ACTION_DOWNLOAD").putExtra("manga", title.name).putExtra("source", url).putExtra("chapter", 1))
        runDownloadJob()
        // Files go under the downloads folder in title name, site folder and chapter index.
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${title.name}/readmanga.live/1")
        assertFalse(File(dir.parentFile, "2").exists())
        assertEquals(listOf("0.png", "1.png"), dir.list()!!.sorted())
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        // The first four bytes must be the PNG signature, so real image data was written.
        assertArrayEquals(png, File(dir, "1.png").readBytes().copyOf(4))
        // Only chapter 1 gets its folder as its path.
        assertEquals(listOf("", dir.path, "", ""), io(model) { model.readCurrent(title.name, url) }!!.chapters.map { it.path })
        downloaded().use { assertTrue(it.moveToNext()); assertEquals(title.name to title.urlManga, it.getString(0) to it.getString(1)) }

        assertTrue(scheduler.allPendingJobs.isEmpty())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "done" })
        // The progress notice is gone and the completion notice stays.
        assertNull(notifications.getNotification(1))
        // The completion notice with text Загружено must be unique, and tapping it opens
        // SplashScreen.
        val done = notifications.allNotifications.single { shadowOf(it).contentText == "Загружено" }
        assertEquals(SplashScreen::class.java.name, shadowOf(done.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun updateCheckRaisesNewChaptersOfFavouritesOnce() {
        val title = openTitle()
        io(model) { model.addFavManga(FavoriteManga(0, false, "Читаю", title.name, title.imgUrl, title.urlManga, 0, url)) }
        // The stored chapter list lacks the newest chapter the site lists.
        fun dropNewest() {
            val stored = io(model) { model.readCurrent(title.name, url) }!!
            // drop(1) removes the first stored chapter, so the stored list must hold the newest
            // first.
            io(model) { model.updateCurrent(stored.copy(chapters = stored.chapters.drop(1))) }
        }
        fun check() = run(UpdateService::class.java, Intent(app, UpdateService::class.java)).also { io(it.mMangaViewModel) {} }
        dropNewest()

        // With three stored and four listed, the first check records one new chapter and restores
        // four; the second finds the list complete and must leave the count at 1, one update row
        // and one summary.
        repeat(2) {
            check()
            assertEquals(1, io(model) { model.repository.mangaDao.readFav() }.single().newChapter)
            val row = io(model) { model.repository.mangaDao.readNotifyUpdate() }.single()
            assertEquals(title.name to 1, row.name to row.number)
            assertEquals(4, io(model) { model.readCurrent(title.name, url) }!!.chapters.size)
            // single also fails if the second run added another summary notice.
            val summary = notifications.allNotifications.single { shadowOf(it).contentTitle == "Новые главы" }
            assertEquals("${title.name}: 1", shadowOf(summary).contentText)
            assertEquals(SplashScreen::class.java.name, shadowOf(summary.contentIntent).savedIntent.component!!.className)
        }
        // "Download new chapters" is off: nothing was downloaded.
        assertTrue(scheduler.allPendingJobs.isEmpty())

        // Switched on, the chapter a check finds is downloaded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAutoDownload", true).commit()
        dropNewest()
        check()
        // With auto-download on, the check schedules exactly one job, which single in
        // runDownloadJob requires.
        runDownloadJob()
        val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${title.name}/readmanga.live/0")
        // Chapter index 0 is the newest, and its three pages are saved.
        assertEquals(listOf("0.png", "1.png", "2.png"), dir.list()!!.sorted())
    }
}
