// Stand-in for AdMob's load error (com.google.android.gms.ads, play-services-ads), which isn't
// served.
package com.google.android.gms.ads

class LoadAdError internal constructor()
