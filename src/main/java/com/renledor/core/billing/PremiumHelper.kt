package com.renledor.core.billing

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.renledor.utils.interfaces.PremiumInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object PremiumHelper {

    /** The observer of the billing state that falls back to the user's admin flag in Firestore. */
    fun checkPremium(listener: PremiumInterface, db: FirebaseFirestore, user: FirebaseUser): Observer<Boolean> =
        CheckPremiumObserver(listener, db, user)

    /**
     * A signed-out user is not premium. Otherwise the subscription's billing state is observed
     * while the owner lives.
     */
    fun checkPremium(owner: LifecycleOwner, application: Application, user: FirebaseUser?, listener: PremiumInterface) {
        if (user == null) {
            listener.getPremium(false)
            return
        }
        BillingDataSource.getInstance(application, CoroutineScope(Dispatchers.IO), null,
            arrayOf("premium.subscribe"), null)
            .isPurchased("premium.subscribe").asLiveData()
            .observe(owner, checkPremium(listener, FirebaseFirestore.getInstance(), user))
    }
}
