/*
 * Forwards a true premium state at once; on false, the user's Firestore document decides instead.
 */
package com.renledor.core.billing

import androidx.lifecycle.Observer
import com.renledor.utils.interfaces.PremiumInterface
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

class CheckPremiumObserver(val listener: PremiumInterface,private val db: FirebaseFirestore,private val user: FirebaseUser) : Observer<Boolean> {


    override fun onChanged(it: Boolean) {
        // On false nothing is reported now; each false emission adds a snapshot listener, which
        // may report again whenever the document changes.
        if (it) {
            listener.getPremium(it)
        } else {
            // Not premium yet: fall back to the user's document in Firestore
            db.document("users/${user.uid}").addSnapshotListener(
                CheckPremiumEventListener(
                    this
                )
            )
        }
    }
}
