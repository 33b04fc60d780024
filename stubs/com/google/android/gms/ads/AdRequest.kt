// Stand-in for AdMob's ad request (com.google.android.gms.ads, play-services-ads), which isn't
// served. It carries nothing, as no ad is loaded.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor() {

    class Builder {
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = this
        fun build() = AdRequest()
    }
}
