// Stand-in for Google Mobile Ads, which no registry here serves: only the members that the app
// calls. There is no ad server, so nothing is ever filled: every load ends, on the main thread, in
// onAdFailedToLoad with LoadAdError.NO_FILL.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle): Builder {
            extras[adapter] = bundle
            return this
        }

        fun build() = AdRequest(extras)
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message) {
    companion object {
        const val NO_FILL = 3
        internal fun noFill(adUnitId: String) = LoadAdError(NO_FILL, "No ad to show for $adUnitId")

        /** Runs the failure as the ad SDK does, after the load call has returned. */
        internal fun failLater(adUnitId: String, onFailed: (LoadAdError) -> Unit) {
            // Unlike the SDK, which asks an ad server, every load here fails with NO_FILL and
            // ignores the request; the failure is posted to the main looper, so the listener runs
            // only after loadAd has returned.
            Handler(Looper.getMainLooper()).post { onFailed(noFill(adUnitId)) }
        }
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

interface MediaContent

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) { adSize = size }

    fun loadAd(request: AdRequest) {
        LoadAdError.failLater(adUnitId) { adListener?.onAdFailedToLoad(it) }
    }

    fun destroy() { adListener = null }
}

class AdLoader private constructor(private val adUnitId: String, private val listener: AdListener?) {
    fun loadAd(request: AdRequest) {
        LoadAdError.failLater(adUnitId) { listener?.onAdFailedToLoad(it) }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var listener: AdListener? = null

        /**
         * The callback is dropped, unlike the SDK, which calls it with each native ad it loads;
         * here none ever loads.
         */
        fun forNativeAd(onLoaded: (com.google.android.gms.ads.nativead.NativeAd) -> Unit): Builder = this

        fun withAdListener(adListener: AdListener): Builder {
            listener = adListener
            return this
        }

        fun build() = AdLoader(adUnitId, listener)
    }
}
