/*
 * Holds one boolean flow per known product id, false at first, and rewrites them all from each
 * purchase list the billing client reports to this listener. getInstance keeps one instance, whose
 * init asks the client for the current purchases on the given scope.
 */
package com.renledor.core.billing

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * One per process: the purchase state of the known in-app products and subscriptions, kept up to
 * date from the billing client.
 */
class BillingDataSource private constructor(
    application: Application,
    defaultScope: CoroutineScope,
    knownInapp: Array<String>?,
    knownSubs: Array<String>?,
    autoConsume: Array<String>?
) : PurchasesUpdatedListener {

    /**
     * A null array counts as empty.
     */
    private val purchased: Map<String, MutableStateFlow<Boolean>> =
        ((knownInapp ?: emptyArray()) + (knownSubs ?: emptyArray())).associateWith { MutableStateFlow(false) }

    private val billingClient = BillingClient.newBuilder(application).setListener(this).build()

    init {
        defaultScope.launch { billingClient.queryPurchasesAsync(this@BillingDataSource) }
    }

    /**
     * An id outside both known lists throws NoSuchElementException.
     */
    fun isPurchased(sku: String): Flow<Boolean> = purchased.getValue(sku)

    fun launchBillingFlow(activity: Activity, sku: String) {
        billingClient.launchBillingFlow(activity, sku)
    }

    /** A null list (a flow that bought nothing) leaves the state as it is. */
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        if (purchases == null) return
        val owned = purchases.flatMap { it.products }
        // Each known id turns true only if some purchase lists it, else false: known ids a and b
        // with one purchase of b give a false and b true.
        purchased.forEach { (sku, state) -> state.value = sku in owned }
    }

    companion object {
        @Volatile
        private var instance: BillingDataSource? = null

        fun getInstance(
            application: Application,
            defaultScope: CoroutineScope,
            knownInapp: Array<String>?,
            knownSubs: Array<String>?,
            autoConsume: Array<String>?
        ): BillingDataSource = instance ?: synchronized(this) {
            // Later calls get this instance, and their arguments go unused.
            instance ?: BillingDataSource(application, defaultScope, knownInapp, knownSubs, autoConsume)
                .also { instance = it }
        }
    }
}
