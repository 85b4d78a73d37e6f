// Stand-in for the AdMob mediation adapter (not served here): only its class, which the app uses
// as the key of its network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
