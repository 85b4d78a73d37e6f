// Stand-in for Google Mobile Ads' native ads (not served here): the views and the ad's assets that
// the app binds. No native ad is ever filled (see AdLoader), so no NativeAd is ever made.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent

abstract class NativeAd {
    abstract class Image {
        abstract val uri: Uri?
    }

    abstract val headline: String?
    abstract val body: String?
    abstract val icon: Image?
    abstract val callToAction: String?
    abstract val mediaContent: MediaContent?
    abstract fun destroy()
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var content: MediaContent? = null
    private var scaleType: ImageView.ScaleType? = null

    fun setMediaContent(mediaContent: MediaContent?) { content = mediaContent }
    fun setImageScaleType(type: ImageView.ScaleType) { scaleType = type }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var bodyView: View? = null
    var headlineView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    var callToActionView: View? = null
    private var nativeAd: NativeAd? = null

    /**
     * Only stores the ad; the real view binds it to its asset views.
     */
    fun setNativeAd(ad: NativeAd) { nativeAd = ad }
}
