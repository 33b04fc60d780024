// Stand-in for AdMob's own network adapter (com.google.ads.mediation.admob, play-services-ads),
// which isn't served: only its class is used, as the key of an ad request's extras.
package com.google.ads.mediation.admob

class AdMobAdapter
