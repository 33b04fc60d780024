/*
 * Shows a login form or the signed-in user's profile, depending on whether a token is stored for
 * the current source. The `source` extra from the launching intent selects which token
 * `prefHelper` reads and clears. `checkAuth` is the one place that switches between the two views,
 * and `onCreate`, sign-out, password login and `onResume` all end by calling it. When a token
 * exists, `checkAuth` fetches the user off the main thread, fills the profile and wires the
 * bookmark import button. All view changes are posted back to `Main`.
 */
package com.renledor.ui.menuFragments.settingsActivity.authFragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.toDrawable
import androidx.lifecycle.lifecycleScope

import com.renledor.R
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.core.network.HttpHelper
import com.renledor.core.network.NetworkHelper
import com.renledor.core.network.api.ApiHelper
import com.renledor.core.theme.ThemeHelper
import com.renledor.ui.base.activity.BaseActivity
import com.renledor.ui.browser.BrowserActivity
import com.google.common.primitives.Ints

import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthActivity : BaseActivity() {
    /**
     * Null when the intent has no "source" extra. It is passed unchanged to every `prefHelper`
     * token call, so this screen reads and clears only the token stored under that key.
     */
    private var source: String? = null
    private val mangaViewModel: MangaViewModel by viewModels()

    /**
     * Each colour is read through safe calls. If `ThemeHelper.colorBack` or `colorBars` is null,
     * the page or toolbar background is set to null rather than left unchanged.
     */
    override fun chooseTheme() {
        super.chooseTheme()
        findViewById<RelativeLayout>(R.id.auth_page).background = ThemeHelper.colorBack?.defaultColor?.toDrawable()
        findViewById<Toolbar>(R.id.toolbar_auth_page).background = ThemeHelper.colorBars?.defaultColor?.toDrawable()
        findViewById<ImageButton>(R.id.btnLeftToolBar).apply {
            backgroundTintList = ThemeHelper.colorBars
            imageTintList = ThemeHelper.colorImageButton
        }
        findViewById<TextView>(R.id.toolBarAuthTitle).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.titleAuth).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.user_name).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.user_balance).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.user_count).setTextColor(ThemeHelper.colorText)
        findViewById<TextView>(R.id.user_favorite).setTextColor(ThemeHelper.colorText)
        findViewById<Button>(R.id.user_sign_out).backgroundTintList = ThemeHelper.colorBack
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.auth)

        // This must be set before the first `checkAuth` call below, because `checkAuth` looks up
        // the token by `source`.
        source = intent?.getStringExtra("source")

        findViewById<ImageButton>(R.id.btnLeftToolBar).setOnClickListener {
            finish()
        }

        checkAuth()

        // Clearing the token and calling `checkAuth` takes its else branch, so the login form is
        // shown and the profile is hidden without any network call.
        findViewById<Button>(R.id.user_sign_out).setOnClickListener {
            prefHelper.setAccessToken(this, source, null)
            checkAuth()
        }

        // Each social login button opens `BrowserActivity` with a fixed authorization URL and a
        // short tag as its third argument. This screen stores no result from that flow itself.
        findViewById<ImageButton>(R.id.btnVK).setOnClickListener {
            val intent = BrowserActivity.newIntent(this,"https://oauth.vk.com/authorize?client_id=YOUR_VK_CLIENT_ID&display=popup&redirect_uri=https://remanga.org/social&scope=email&response_type=code&v=5.101&state=vk,/,auth,login","vk")
            startActivity(intent)
        }

        findViewById<ImageButton>(R.id.btnYandex).setOnClickListener {
            val intent = BrowserActivity.newIntent(this,"https://oauth.yandex.ru/authorize?response_type=code&client_id=YOUR_YANDEX_CLIENT_ID&redirect_uri=https://remanga.org/social&state=yandex,/,auth,login","yandex")
            startActivity(intent)
        }

        findViewById<ImageButton>(R.id.btnGoogle).setOnClickListener {
            val intent = BrowserActivity.newIntent(this,"https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=YOUR_GOOGLE_CLIENT_ID&redirect_uri=https://remanga.org/social&scope=openid%20email%20profile&state=google,/,auth,login","google")
            startActivity(intent)
        }

        findViewById<ImageButton>(R.id.btnMail).setOnClickListener {
            val intent = BrowserActivity.newIntent(this,"https://connect.mail.ru/oauth/authorize?client_id=YOUR_MAIL_CLIENT_ID&response_type=code&redirect_uri=https://remanga.org/social&state=mail,/social,auth,login","mail")
            startActivity(intent)
        }

        findViewById<Button>(R.id.btnAuth).setOnClickListener {
            // Both fields are read here on the main thread, before the coroutine switches to `IO`,
            // because views must not be touched from the background dispatcher.
            val email = findViewById<EditText>(R.id.auth_email).text.toString()
            val password = findViewById<EditText>(R.id.auth_password).text.toString()
            lifecycleScope.launch(IO) {
                try {
                    ApiHelper.authUser(this@AuthActivity, NetworkHelper(this@AuthActivity).client,email, password)
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Main) {
                        Toast.makeText(this@AuthActivity, getString(R.string.toast_invalid_login), Toast.LENGTH_SHORT).show()
                    }
                }
                // This runs after both success and failure. A successful `authUser` call leads to
                // the profile if it left a token for `source`; otherwise the login form stays.
                withContext(Main) {
                    checkAuth()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun checkAuth() {
        // A stored token only decides whether to try fetching the user. An expired token still
        // shows the progress bar first and falls back to the form in the catch below.
        if (prefHelper.getAccessToken(this, source) != null) {
            findViewById<LinearLayout>(R.id.login).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress_auth).visibility = View.VISIBLE
            lifecycleScope.launch(IO) {
                try {
                    val user = ApiHelper.getCurrentUser(this@AuthActivity, NetworkHelper(this@AuthActivity).client)
                    withContext(Main) {
                        findViewById<TextView>(R.id.user_name).text = user.name
                        findViewById<TextView>(R.id.user_id).text = "ID: " + user.id
                        findViewById<TextView>(R.id.user_balance).text = "Баланс: " + user.balance
                        findViewById<TextView>(R.id.user_count).text = "Прочитано: " + user.count
                        findViewById<TextView>(R.id.user_favorite).text = "Избранных: " + user.favorite
                        // Imports the user's bookmarks into the local favorites
                        findViewById<Button>(R.id.btnGetFavRem).setOnClickListener {
                            lifecycleScope.launch(IO) {
                                // A failed request or a bookmark missing a field ends the import
                                // with no success toast.
                                try {
                                    val userId = user.id
                                    // The page size is set to the user's favourite count so a
                                    // single request can return all of them. For example, a
                                    // favourite count of 12 requests
                                    // "/api/users/<id>/bookmarks/?count=12".
                                    val responseFav = HttpHelper.httpGet(ApiHelper.source.url + "/api/users/" + userId + "/bookmarks/?count=" + user.favorite, NetworkHelper(this@AuthActivity).client, null)
                                    val listFav = Ints.parseJson(responseFav).optJSONArray("content")
                                    // If the response has no "content" array, nothing is added but
                                    // the success toast below is still shown.
                                    if (listFav != null) {
                                        (0 until listFav.length()).map {
                                            val bookmark = listFav.getJSONObject(it)
                                            val item = bookmark.getJSONObject("title")
                                            // Given a "dir" of "abc", this stores the source URL
                                            // followed by "/api/titles/abc", so the saved link
                                            // points at the title's API entry.
                                            val dirFav = ApiHelper.source.url + "/api/titles/" + item.getString("dir")
                                            val imgFav = ApiHelper.source.url + "/" + item.getJSONObject("img").getString("high")
                                            val nameFav = item.getString("rus_name")
                                            // Every imported entry gets id 0, the flag true, the
                                            // status "Читаю", a 0 in its seventh argument, and the
                                            // current source URL. The `!!` throws if that URL is
                                            // null, which ends the loop.
                                            mangaViewModel.addFavManga(FavoriteManga(0, true, "Читаю", nameFav, imgFav, dirFav, 0, ApiHelper.source.url!!))
                                        }
                                    }
                                    withContext(Main) {
                                        Toast.makeText(this@AuthActivity, getString(R.string.toast_success), Toast.LENGTH_SHORT).show()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        // This runs only after every profile field has been filled, so the profile
                        // never appears half-populated.
                        findViewById<ProgressBar>(R.id.progress_auth).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.user).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The user could not be fetched, so the login form comes back.
                    withContext(Main) {
                        findViewById<ProgressBar>(R.id.progress_auth).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.login).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.user).visibility = View.GONE
                    }
                }
            }
        } else {
            // The progress bar is not touched here. It is only shown inside the token branch,
            // which hides it again on both success and failure.
            findViewById<LinearLayout>(R.id.login).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.user).visibility = View.GONE
        }
    }

    /**
     * This re-checks every time the screen returns to the front, for example after the browser
     * login closes, so a token that is now stored for `source` brings up the profile. At first
     * start, `onCreate` and `onResume` both call `checkAuth`.
     */
    override fun onResume() {
        super.onResume()
        checkAuth()
    }
}
