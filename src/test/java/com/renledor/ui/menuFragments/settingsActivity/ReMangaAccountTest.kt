/*
 * Tests the REMANGA account flow under Robolectric. openAuth reaches AuthActivity through the
 * authorization cards, signIn fills in and submits its login form, and each test then waits on
 * panel visibility, toasts or the stored access token. The token is read from PreferenceHelper on
 * every access, so each check sees what the screen last stored or cleared. Bookmark import is
 * checked through the favourites in the database, and one test refuses connections through the
 * https.proxyPort property while catching uncaught exceptions. The last test calls
 * BrowserActivity's WebViewClient callbacks directly, following a social sign-in redirect through
 * to a stored token.
 */
package com.renledor.ui.menuFragments.settingsActivity

import android.app.Activity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.renledor.R
import com.renledor.core.network.NetworkHelper
import com.renledor.core.parser.SiteJobsTest
import com.renledor.core.parser.sites.RuSources
import com.renledor.core.preference.PreferenceHelper
import com.renledor.ui.browser.BrowserActivity
import com.renledor.ui.menuFragments.settingsActivity.authFragment.AuthActivity
import kotlinx.coroutines.Job
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.renledor.ui.menuFragments.idleUntil
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** ReManga's account from the authorization screen, against the stand-in's one account (stubs/sites/remanga-account.txt). */
@RunWith(RobolectricTestRunner::class)
class ReMangaAccountTest : SiteJobsTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the token currently stored under the REMANGA name; it is null
     * when signed out or never stored.
     */
    private val token get() = PreferenceHelper.getAccessToken(app, RuSources.REMANGA.name)

    /**
     * Polls like the other tests, with a limit of 20_000.
     */
    private fun waitFor(done: () -> Boolean) = idleUntil(20_000, done)

    /** Opens AuthActivity from the ReManga card, as SettingsFragment's button2 opens the cards. */
    private fun openAuth(): Activity {
        val cards = Robolectric.buildActivity(AuthorizationActivity::class.java).setup().get()
        // The other card starts a login page view intent rather than AuthActivity, and that intent
        // is checked by its URL.
        cards.findViewById<View>(R.id.auth_click_view_hentailib).performClick()
        assertEquals("https://hentailib.me/login", shadowOf(cards).nextStartedActivity.dataString)
        cards.findViewById<View>(R.id.auth_click_view_remanga).performClick()
        // AuthActivity is built from the intent the REMANGA card started, so it receives that
        // intent's extras.
        return Robolectric.buildActivity(AuthActivity::class.java, shadowOf(cards).nextStartedActivity).setup().get()
    }

    private fun signIn(password: String): Activity = openAuth().apply {
        findViewById<EditText>(R.id.auth_email).setText("reader@remanga.test")
        findViewById<EditText>(R.id.auth_password).setText(password)
        // Submits at once; callers wait for the result themselves.
        findViewById<View>(R.id.btnAuth).performClick()
    }

    /**
     * Text of the TextView with [id], as a plain String.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun rightPasswordStoresTheTokenAndShowsTheUser() {
        // The password that the site's responses accept for this account.
        val auth = signIn("lunnye-vrata-7")
        waitFor { auth.findViewById<View>(R.id.user).visibility == View.VISIBLE }
        // Signing in stores the returned token under the REMANGA name and fills the user panel
        // with the account's name, id, balance, read count and favourites count.
        assertEquals("8d2a7c61e0b5f3", token)
        assertEquals(
            listOf("Полуночник", "ID: 4217", "Баланс: 150", "Прочитано: 86", "Избранных: 2"),
            listOf(R.id.user_name, R.id.user_id, R.id.user_balance, R.id.user_count, R.id.user_favorite).map { auth.text(it) }
        )

        // Signing out clears the token at once and brings back the login form.
        auth.findViewById<View>(R.id.user_sign_out).performClick()
        assertNull(token)
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.login).visibility)
    }

    @Test
    fun wrongPasswordShowsTheToastAndStoresNothing() {
        // A shorter password that the site rejects.
        val auth = signIn("lunnye-vrata")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.toast_invalid_login), ShadowToast.getTextOfLatestToast())
        // Nothing is stored, and the user panel stays hidden.
        assertNull(token)
        assertEquals(View.GONE, auth.findViewById<View>(R.id.user).visibility)
    }

    @Test
    fun importedBookmarksBecomeFavourites() {
        // With a token already stored, the screen loads the user without a login, which makes the
        // import button reachable.
        PreferenceHelper.setAccessToken(app, RuSources.REMANGA.name, "8d2a7c61e0b5f3")
        val auth = openAuth()
        waitFor { auth.findViewById<View>(R.id.user).visibility == View.VISIBLE }
        auth.findViewById<View>(R.id.btnGetFavRem).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_success) }
        // Also waits for the two imported rows, since the toast check says nothing about the
        // database.
        waitFor { io { model.repository.mangaDao.readFav() }.size == 2 }
        val url = RuSources.REMANGA.url!!
        // Sorted by urlManga. Each name keeps both titles joined by |, and the cover and title
        // URLs are built on the source URL.
        val favourites = io { model.repository.mangaDao.readFav() }.sortedBy { it.urlManga }
        assertEquals(
            listOf(
                listOf("Страж лунных врат | Moon Gate Keeper", "$url/media/covers/moon-gate-keeper.png", "$url/api/titles/moon-gate-keeper", url),
                listOf("Тихая гавань | Quiet Harbour", "$url/media/covers/quiet-harbour.png", "$url/api/titles/quiet-harbour", url)
            ),
            favourites.map { listOf(it.name, it.imgUrl, it.urlManga, it.source) }
        )
    }

    @Test
    fun rejectedTokenShowsTheLoginForm() {
        // A token that the site rejects.
        PreferenceHelper.setAccessToken(app, RuSources.REMANGA.name, "expired")
        val auth = openAuth()
        waitFor { auth.findViewById<View>(R.id.login).visibility == View.VISIBLE }
        // After the rejection the progress indicator is hidden, not left showing over the form.
        assertEquals(View.GONE, auth.findViewById<View>(R.id.progress_auth).visibility)
    }

    @Test
    fun bookmarkImportOfflineKeepsTheAppRunning() {
        PreferenceHelper.setAccessToken(app, RuSources.REMANGA.name, "8d2a7c61e0b5f3")
        val auth = openAuth() as AuthActivity
        // True when the activity's lifecycleScope has no child jobs running.
        val idle = { auth.lifecycleScope.coroutineContext[Job]!!.children.none() }
        // The user load must finish before the proxy change, so that only the import meets the
        // refused connection.
        waitFor { auth.findViewById<View>(R.id.user).visibility == View.VISIBLE && idle() }
        var crash: Throwable? = null
        // Saved so that the finally block can restore both the handler and the property.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        val port = System.getProperty("https.proxyPort")
        // Offline: the way to the sites refuses the connection.
        System.setProperty("https.proxyPort", "1")
        // Any exception that escapes to the default handler is stored in crash.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            auth.findViewById<View>(R.id.btnGetFavRem).performClick()
            // Waits until the import job has ended.
            waitFor(idle)
        } finally {
            System.setProperty("https.proxyPort", port)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // The failed import ended without an uncaught exception.
        assertNull(crash)
    }

    @Test
    fun socialRedirectInTheBrowserStoresTheToken() {
        // Opens the browser on a provider's authorize URL whose redirect_uri points at the site's
        // social path, with a provider key as the second argument.
        val browser = Robolectric.buildActivity(
            BrowserActivity::class.java,
            BrowserActivity.newIntent(app, "https://oauth.vk.com/authorize?redirect_uri=https://remanga.org/social", "vk")
        ).setup().get()
        val webView = browser.findViewById<WebView>(R.id.webView)
        val client = webView.webViewClient
        // The page callbacks are invoked directly: a page start shows the progress bar and a page
        // finish hides it.
        client.onPageStarted(webView, "https://oauth.vk.com/authorize", null)
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.progressBar).visibility)
        client.onPageFinished(webView, "https://oauth.vk.com/authorize")
        assertEquals(View.GONE, browser.findViewById<View>(R.id.progressBar).visibility)

        // A cookie set in the WebView's CookieManager is offered by NetworkHelper's cookie jar for
        // requests to the site, so the app's HTTP client shares the browser's session.
        CookieManager.getInstance().setCookie("https://remanga.org/", "session=abc")
        assertEquals(listOf("session=abc"), NetworkHelper(app).cookieManager.loadForRequest("https://remanga.org/social".toHttpUrl()).map { "${it.name}=${it.value}" })

        // Provider pages are left to the WebView (false). The redirect to the social path that
        // carries a code is taken over (true), and the activity then finishes with the token
        // stored.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://oauth.vk.com/authorize?code=1"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://remanga.org/social?code=4f1c9e2b&state=vk,/,auth,login"))
        waitFor { browser.isFinishing }
        assertEquals("8d2a7c61e0b5f3", token)
    }
}
