// Stand-in for AdMob's banner (com.google.android.gms.ads, play-services-ads), which isn't
// served: a plain, empty view that loads no ad. Layouts use it, so it is a real View.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun loadAd(request: AdRequest) {
    }
}
