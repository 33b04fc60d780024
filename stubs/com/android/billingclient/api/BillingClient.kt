// Stand-in for Google Play Billing (com.android.billingclient), which isn't served. It answers
// unpaid: it holds no purchases, and a launched billing flow buys nothing. Only a test's own call
// to setPaid may mark a product paid. Only the members BillingDataSource calls are here.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/** A bought product. */
class Purchase(val products: List<String>)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(purchases: List<Purchase>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!).also { clients.add(it) }
    }

    /** Gives the products bought so far: none, unless a test set one paid. */
    fun queryPurchasesAsync(listener: PurchasesUpdatedListener) {
        listener.onPurchasesUpdated(paid.map { Purchase(listOf(it)) })
    }

    /** Buys nothing: the flow reports no purchase. */
    fun launchBillingFlow(activity: Activity, product: String) {
        listener.onPurchasesUpdated(null)
    }

    companion object {
        private val clients = mutableListOf<BillingClient>()
        private val paid = mutableSetOf<String>()

        fun newBuilder(context: Context) = Builder()

        /** For tests only: marks a product paid or unpaid and tells every client. */
        fun setPaid(product: String, isPaid: Boolean) {
            if (isPaid) paid.add(product) else paid.remove(product)
            clients.forEach { it.queryPurchasesAsync(it.listener) }
        }
    }
}
