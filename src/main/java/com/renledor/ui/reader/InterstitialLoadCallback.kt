/*
 * Passes the result of an interstitial ad load to the reader activity. It keeps the loaded ad, or
 * sets the field to null when loading fails.
 */
package com.renledor.ui.reader

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(private val activity: ReaderActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        activity.mInterstitialAd = ad
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {

        // This also drops any ad kept from an earlier load.
        activity.mInterstitialAd = null
    }
}
