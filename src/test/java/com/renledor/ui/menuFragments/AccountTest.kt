/*
 * Drives Google sign-in from the launcher's settings tab, then tests the account screen and the
 * import screen against Firebase Auth, Firestore and Storage and against BillingClient. signIn
 * answers the sign-in request with a built GoogleSignInAccount whose ID token carries a name and
 * an e-mail claim. The tests then check what the screens and Firestore show. The export test
 * writes favourites through MangaViewModel, copies them to users/<uid>/favorite, wipes them
 * locally and brings them back by import. After each test, reset deletes documents 0 and 1 of that
 * collection, signs out and clears the paid flag, so the next test starts signed out and unpaid.
 */
package com.renledor.ui.menuFragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.renledor.R
import com.renledor.core.db.MangaDatabase
import com.renledor.core.db.model.FavoriteManga
import com.renledor.core.db.viewModel.MangaViewModel
import com.renledor.openLauncher
import com.renledor.ui.menuFragments.settingsActivity.AccActivity
import com.renledor.ui.menuFragments.settingsActivity.ImportActivity
import java.io.File
import java.util.Base64
import java.time.Duration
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

/** Google sign-in from the settings tab, the account screen and the cloud copy of the favourites. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val source = "https://readmanga.live"
    private lateinit var model: MangaViewModel
    private lateinit var launcher: Activity

    @Before
    fun open() {
        // Clearing the database singleton makes the new MangaViewModel open a fresh database for
        // this test.
        MangaDatabase.INSTANCE = null
        model = MangaViewModel(app)
    }

    @After
    fun reset() {
        FirebaseAuth.getInstance().currentUser?.let { user ->
            (0..1).forEach { FirebaseFirestore.getInstance().document("users/${user.uid}/favorite/$it").delete() }
        }
        FirebaseAuth.getInstance().signOut()
        // Cleared so the premium test starts without the badge.
        BillingClient.setPaid("premium.subscribe", false)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, or for [ms] when it never does. */
    private fun waitFor(ms: Long = 0, done: () -> Boolean) {
        // With ms > 0 the loop returns quietly once ms has passed. With the default 0 it allows 10
        // seconds and then fails with "timed out". So waitFor(500) { false } just runs the looper
        // for half a second.
        val end = System.currentTimeMillis() + (if (ms > 0) ms else 10_000)
        while (!done()) {
            if (ms > 0 && System.currentTimeMillis() >= end) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Moving the looper clock 20 ms lets posted and delayed work run. The sleep gives IO
            // threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Reads the favourites straight from the DAO on the IO pool, not through LiveData.
     */
    private fun favourites() = runBlocking(Dispatchers.IO) { model.repository.mangaDao.readFav() }

    /** Signs in with the settings tab's button, answered as Google's sign-in screen answers. */
    private fun signIn(): View {
        launcher = openLauncher()
        // Selecting the settings item creates SettingsFragment, which holds the sign-in button.
        launcher.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
        val view = (launcher as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<SettingsFragment>().single().requireView()
        view.findViewById<Button>(R.id.sign_in_btn).performClick()
        // The click starts an activity for result. Its intent is needed to send the reply back.
        val request = shadowOf(launcher).nextStartedActivityForResult
        // The account's ID token carries its name and e-mail as claims.
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"name\":\"Ann Reader\",\"email\":\"ann@example.com\"}".toByteArray())
        // The claims form the middle of the three dot-separated parts of the ID token.
        val account = GoogleSignInAccount.zaa("1", "e30.$claims.sig", null, null, null, null, null, 0L, "1", emptySet())
        val result = Intent().putExtra("googleSignInAccount", account)
            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // Returning RESULT_OK with the account and a success status under these extra keys
        // completes sign-in in the launcher.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
        return view
    }

    @Test
    fun exportedFavouritesComeBackByImport() {
        val header = signIn()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Once signed in, the settings tab hides its sign-in button and the launcher opens
        // AccActivity.
        assertEquals(View.GONE, header.findViewById<View>(R.id.sign_in_btn).visibility)
        assertEquals(AccActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)

        model.addFavManga(FavoriteManga(0, false, "Читаю", "Berserk", "b.png", "/berserk", 2, source))
        model.addFavManga(FavoriteManga(0, false, "Прочитано", "Monster", "m.png", "/monster", 0, source))
        waitFor { favourites().size == 2 }
        header.findViewById<Button>(R.id.button4).performClick()
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals(ImportActivity::class.java.name, started.component!!.className)
        val screen = Robolectric.buildActivity(ImportActivity::class.java, started).setup().get()
        idle()
        val import = screen.findViewById<Button>(R.id.import_btn)
        // Before any cloud copy arrives, the import button takes no taps.
        assertFalse(import.isClickable)

        var cloud = 0
        FirebaseFirestore.getInstance().collection("users/$uid/favorite")
            .addSnapshotListener { snapshot, _ -> cloud = snapshot!!.count() }
        screen.findViewById<Button>(R.id.button_import).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_but).performClick()
        // Export is finished when both documents exist and the import screen, which is still
        // listening, has made its button clickable.
        waitFor { cloud == 2 && import.isClickable }

        // Clearing the local favourites leaves the cloud copy as it is.
        model.deleteAllFavManga()
        // observeForever gives the LiveData an active observer, so it loads and its value gets
        // set.
        val local = model.readFavManga.apply { observeForever {} }
        waitFor { local.value?.isEmpty() == true }
        // Runs the looper for half a second so a late cloud change would have time to show; cloud
        // must still be 2.
        waitFor(500) { false }
        assertEquals(2, cloud)
        import.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_but).performClick()
        waitFor { favourites().size == 2 }
        // Sorted by name because the restore order is not fixed. Each title keeps its collection.
        assertEquals(listOf("Berserk" to "Читаю", "Monster" to "Прочитано"), favourites().map { it.name to it.collection }.sortedBy { it.first })
        idle()
        // Import writes only to the local database, so the cloud count stays at 2.
        assertEquals(2, cloud)
    }

    @Test
    fun importWaitsForTheCloudCopy() {
        // Signed out, no cloud copy comes, so the import button takes no tap.
        val screen = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
        assertFalse(screen.findViewById<Button>(R.id.import_btn).isClickable)

        // A closed screen follows the cloud copy no more.
        signIn()
        // Kept as a controller so its lifecycle can be driven through to destroy.
        val closed = Robolectric.buildActivity(ImportActivity::class.java).setup()
        idle()
        val button = closed.get().findViewById<Button>(R.id.import_btn)
        // After destroy, a new cloud document must not make the button clickable. This shows the
        // screen stopped listening.
        closed.pause().stop().destroy()
        FirebaseFirestore.getInstance().document("users/${FirebaseAuth.getInstance().currentUser!!.uid}/favorite/0")
            .set(FavoriteManga(0, true, "Читаю", "Berserk", "b.png", "/berserk", 0, source))
        idle()
        assertFalse(button.isClickable)
    }

    @Test
    fun accountScreenRenamesAndPurchaseLeavesTheUserWithoutPremium() {
        val header = signIn()
        val screen = Robolectric.buildActivity(AccActivity::class.java).setup().get()
        val name = screen.findViewById<TextView>(R.id.acc_name_set)
        assertEquals("Ann Reader", name.text.toString())
        assertEquals("ann@example.com", screen.findViewById<EditText>(R.id.acc_email_edittext).text.toString())
        assertEquals("Ann Reader", header.findViewById<TextView>(R.id.acc_name).text.toString())
        val nickname = screen.findViewById<EditText>(R.id.nickname)
        nickname.setText("Reader")
        // Pressing Enter saves the nickname as the user's display name and updates the shown name
        // at once.
        nickname.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("Reader", FirebaseAuth.getInstance().currentUser!!.displayName)
        assertEquals("Reader", name.text.toString())

        // The picked image goes up as the avatar.
        screen.findViewById<View>(R.id.acc_change_avatar).performClick()
        val picked = Uri.parse("content://images/1")
        // The picked URI yields the bytes of "png", so the uploaded file can be compared as text.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { "png".byteInputStream() }
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The upload is stored under firebase-storage/avatars in filesDir, in a file named after
        // the user id.
        assertEquals("png", File(app.filesDir, "firebase-storage/avatars/$uid").readText())

        screen.findViewById<Button>(R.id.acc_button_more_premium).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.dialog_button_open_g_pay).performClick()
        idle()
        // Starting payment closes the dialog but grants nothing, so neither name view shows a
        // drawable.
        assertFalse(dialog.isShowing)
        assertTrue(name.compoundDrawables.all { it == null })
        assertTrue(header.findViewById<TextView>(R.id.acc_name).compoundDrawables.all { it == null })
        // Paid, the badge appears.
        BillingClient.setPaid("premium.subscribe", true)
        idle()
        // Index 2 is the end compound drawable, where the premium badge appears once the flag is
        // paid.
        assertTrue(name.compoundDrawables[2] != null)

        screen.findViewById<Button>(R.id.sign_out_btn).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing out clears the current user and closes the account screen.
        assertTrue(screen.isFinishing)
        // Removes the avatar file so it does not reach other tests.
        File(app.filesDir, "firebase-storage/avatars/$uid").delete()
    }
}
