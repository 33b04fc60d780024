/*
 * Turns a Firestore user-document snapshot into a premium flag for the observer's listener.
 */
package com.renledor.core.billing

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException

class CheckPremiumEventListener(private val observer: CheckPremiumObserver): com.google.firebase.firestore.EventListener<DocumentSnapshot> {
    override fun onEvent(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // A missing snapshot or a null or absent admin field both report false; error is never
        // inspected.
        if (value != null) {
            observer.listener.getPremium(value.getBoolean("admin") ?: false)
        } else {
            observer.listener.getPremium(false)
        }
    }
}
