/*
 * Drives PremiumHelper.checkPremium three ways and expects the reported state to follow each
 * change: with no user, with a signed-in user whose Firestore document later gains an admin flag,
 * and with a user whose "premium.subscribe" purchase is later marked paid. Each check registers
 * one PremiumInterface listener against a lifecycle owner held at RESUMED. The reader that check
 * returns idles the main looper before it reads, so later reports from the same listener are seen.
 * The @After step unmarks the purchase and signs out, so no test inherits either.
 */
package com.renledor.core.billing

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.renledor.utils.interfaces.PremiumInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The premium check as ReaderActivity runs it: PremiumHelper, then CheckPremiumObserver. */
@RunWith(RobolectricTestRunner::class)
class PremiumHelperTest {
    /**
     * Held at RESUMED, so anything checkPremium observes through this owner is active and delivers
     * at once.
     */
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    /** Starts a check for the user, as the screen does; the result reads the last state reported. */
    private fun check(user: FirebaseUser?): () -> Boolean? {
        var premium: Boolean? = null
        PremiumHelper.checkPremium(owner, RuntimeEnvironment.getApplication(), user, object : PremiumInterface {
            override fun getPremium(isPremium: Boolean) { premium = isPremium }
        })
        // The closure is read more than once: each call runs what is queued on the main looper,
        // then returns whatever the listener last set, or null if it never fired.
        return { shadowOf(Looper.getMainLooper()).idle(); premium }
    }

    private fun signIn(idToken: String): FirebaseUser {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
        // currentUser is read straight after signInWithCredential, so the test expects the sign-in
        // to have taken effect by then; !! throws otherwise.
        return FirebaseAuth.getInstance().currentUser!!
    }

    @After
    fun reset() {
        BillingClient.setPaid("premium.subscribe", false)
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun premiumComesFromTheSubscriptionOrTheAdminFlag() {
        assertEquals(false, check(FirebaseAuth.getInstance().currentUser)())

        val admin = signIn("token-admin")
        val adminCheck = check(admin)
        assertEquals(false, adminCheck())
        // Written after the check has started, so true here means the listener reacts to the
        // document changing, not only to its first read.
        FirebaseFirestore.getInstance().document("users/${admin.uid}").set(mapOf("admin" to true))
        assertEquals(true, adminCheck())

        val subscriberCheck = check(signIn("token-subscriber"))
        assertEquals(false, subscriberCheck())
        BillingClient.setPaid("premium.subscribe", true)
        // The subscriber has no admin document, so only the purchase becoming paid can turn this
        // to true.
        assertEquals(true, subscriberCheck())
    }
}
