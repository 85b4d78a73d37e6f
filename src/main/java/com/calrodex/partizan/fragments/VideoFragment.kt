/*
 * Shows one video in a paged list. Direct mp4 or m3u8 URLs play in an ExoPlayer, any other URL
 * loads in a WebView, and URLs matching none of youtube, mp4 or m3u8 are first resolved through a
 * backend call. newInstance stores the URL and position as arguments and onCreate reads them back.
 * Playback starts in onViewCreated for position 0, or on the first visible hint for later
 * positions. load picks the view, fetchVideo feeds its resolved URL back into load, and failures
 * or the injected YouTube detector end on one of two warning screens, while lifecycle and
 * visibility hints pause, resume and finally release both players.
 */
package com.calrodex.partizan.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.calrodex.partizan.BaseFragment
import com.calrodex.partizan.R
import com.calrodex.partizan.helpers.DeviceInfo
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.services.AppNetworkService
import com.calrodex.partizan.services.ServiceGenerator
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoFragment : BaseFragment() {
    private var player: SimpleExoPlayer? = null
    private var webView: WebView? = null
    private var playerView: PlayerView? = null
    private var progressBar: ProgressBar? = null
    private var warningMessage: AppCompatTextView? = null
    private var openInYoutubeButton: AppCompatButton? = null
    /**
     * Set by startPlayback; once true, visibility hints pause or resume instead of starting
     * playback again.
     */
    private var started = false
    /**
     * Set in onPause and never cleared here; onResume resumes only when this and visible are both
     * true.
     */
    private var paused = false
    /**
     * One-shot flag: the first player error sets it, and while true fetchVideo also sends the
     * RETRY parameter.
     */
    private var retried = false
    private var visible = false
    /**
     * Set once by the JavaScript bridge; it suppresses the delayed WebView reveal and repeated
     * warning screens.
     */
    private var unavailable = false

    private var url: String = ""
    /**
     * Position 0 starts playback in onViewCreated; larger positions wait for
     * setUserVisibleHint(true).
     */
    private var position = 0

    /**
     * Installed as the process-wide java.net default before stream playback, accepting cookies
     * only from the server that set them, so HttpURLConnection-based segment requests can return
     * cookies set by the playlist response.
     */
    private val cookieManager = CookieManager().apply {
        setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    }

    /**
     * The WebView is blanked and its history and children cleared before destroy(); the player is
     * stopped and released.
     */
    private fun releasePlayer() {
        webView?.apply {
            stopLoading()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()

            destroy()
        }
        // Stopped before release so no playback continues while the player is torn down.
        player?.stop()
        player?.release()
    }

    fun injectErrorDetector() {
        // The script polls every 700 ms and clears itself once tries exceeds 8, so it checks nine
        // times over about 6.3 seconds; a match calls the bridge registered as "Android" in load.
        val js = """
(function() {
    function checkError() {
        var text = document.body ? document.body.innerText.toLowerCase() : "";

        if (
            text.includes("video is unavailable") ||
            text.includes("watch video on youtube") ||
            text.includes("playback on other websites has been disabled") ||
            text.includes("this video is not available")
        ) {
            Android.videoUnavailable();
        }
    }

    // YouTube loads async → check multiple times
    var tries = 0;
    var interval = setInterval(function() {
        tries++;
        checkError();
        if (tries > 8) clearInterval(interval);
    }, 700);
})();
    """.trimIndent()

        // No result callback is needed because a match is reported through the JavaScript bridge
        // instead of the return value.
        webView?.evaluateJavascript(js, null)
    }

    fun load(url: String) {
        if (isLive) {
            if (url.contains("mp4") || url.contains("m3u8")) {
                // Identity check so the default handler is installed only once rather than on
                // every load.
                if (CookieHandler.getDefault() !== cookieManager) {

                    CookieHandler.setDefault(cookieManager)
                }

                // A new player is built on every stream load; the previous instance is released
                // first.
                player?.release()
                val simpleExoPlayer = SimpleExoPlayer.Builder(mApp).build()
                player = simpleExoPlayer
                playerView?.player = simpleExoPlayer

                val mediaItem = MediaItem.fromUri(Uri.parse(url))

                simpleExoPlayer.apply {
                    setMediaItem(mediaItem)
                    prepare()
                    playWhenReady = true
                    addListener(object : Player.Listener {
                        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
                        override fun onLoadingChanged(isLoading: Boolean) {}
                        override fun onPositionDiscontinuity(reason: Int) {}
                        override fun onRepeatModeChanged(repeatMode: Int) {}
                        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
                        override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

                        // Only STATE_READY swaps views; buffering or ended states leave the
                        // progress bar and WebView as they were.
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                            if (playbackState == Player.STATE_READY) {
                                playerView?.visibility = View.VISIBLE
                                webView?.visibility = View.GONE
                                progressBar?.visibility = View.GONE
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            // When the fragment's own URL is a direct stream, an error is final.
                            // Otherwise this stream came from the backend: the first error
                            // re-fetches with retried set, and later errors call load with the
                            // original page URL, which then takes the WebView branch because it
                            // contains neither mp4 nor m3u8.
                            if (this@VideoFragment.url.contains("mp4") || this@VideoFragment.url.contains("m3u8")) {
                                showUnavailable()
                            } else {
                                // Retry once through the backend
                                if (!retried) {
                                    retried = true
                                    fetchVideo(this@VideoFragment.url)
                                } else {
                                    load(this@VideoFragment.url)
                                }
                            }
                        }
                    })
                }
            } else {
                webView?.apply {
                    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    webChromeClient = WebChromeClient()
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            // The request is loaded here and true tells the WebView not to load it
                            // again; redirects stay inside this view instead of opening a browser.
                            view?.loadUrl(request?.url.toString())
                            return true
                        }

                        override fun onPageFinished(view: WebView, url: String) {
                            playerView?.visibility = View.GONE
                            // For YouTube pages the reveal waits 1200 ms, so the detector's first
                            // check at 700 ms can flag an unavailable video before the page is
                            // shown.
                            if (url.contains("youtube")) {
                                injectErrorDetector()
                                view.postDelayed({
                                    // isLive is checked again because the fragment may have been
                                    // torn down during the delay.
                                    if (!unavailable && isLive) {
                                        webView?.visibility = View.VISIBLE
                                        progressBar?.visibility = View.GONE
                                    }
                                }, 1200)
                            } else {
                                webView?.visibility = View.VISIBLE
                                progressBar?.visibility = View.GONE
                            }
                        }
                    }

                    // JavascriptInterface methods are called on a WebView background thread, hence
                    // runOnUiThread; the flag keeps the repeated polling matches from rebuilding
                    // the warning screen.
                    addJavascriptInterface(object {
                        @JavascriptInterface
                        fun videoUnavailable() {
                            if (!unavailable) {
                                unavailable = true
                                requireActivity().runOnUiThread {
                                    showYoutubeAppOnly()
                                }
                            }
                        }
                    }, "Android")

                    android.webkit.CookieManager.getInstance().setAcceptCookie(true)
                    // Third-party cookies are enabled on this WebView so cookies set by embedded
                    // players are accepted.
                    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

                    settings.apply {
                        javaScriptEnabled = true
                        javaScriptCanOpenWindowsAutomatically = false
                        setSupportMultipleWindows(false)
                        cacheMode = WebSettings.LOAD_DEFAULT
                        domStorageEnabled = true
                        // Media in the page will not autoplay; the user must tap to start it.
                        mediaPlaybackRequiresUserGesture = true

                        loadsImagesAutomatically = true
                        setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)

                        // File and content URIs cannot be loaded by the page.
                        setAllowFileAccess(false)
                        setAllowContentAccess(false)

                        setDefaultTextEncodingName("utf-8")
                        setLoadWithOverviewMode(false)
                        setUseWideViewPort(false)
                    }

                    try {
                        if (url.contains("dailymotion")) {
                            // The URL is wrapped in a full-page iframe; htmlEncode escapes quotes
                            // so the URL cannot close the src attribute, and %% produces a literal
                            // percent sign inside String.format.
                            val unencodedHtml = "<!DOCTYPE html><html><body>" +
                                    String.format("<iframe src=\"%s\" style=\"border: 0; position: absolute; top:0; left:0; right:0; bottom:0; width:100%%; height:100%%\"></iframe>", TextUtils.htmlEncode(url)) +
                                    "</body></html>"
                            loadData(unencodedHtml, "text/html", "utf-8")
                        } else {
                            loadUrl(url)
                        }
                    } catch (e: Exception) {
                        // On failure the views are left unchanged, so the progress bar keeps
                        // showing.
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                }
            }
        }
    }


    /**
     * Asks the backend to resolve a URL into a playable one and hands the body to load. Returns at
     * once if isLive is false.
     */
    fun fetchVideo(url: String) {
        if (!isLive) return

        val service = ServiceGenerator.createService(AppNetworkService::class.java)

        val params = HashMap<String, String>()
        params[AppNetworkService.URL] = url
        // The RETRY entry is sent only on the retry path, with the value "true".
        if (retried) {
            params[AppNetworkService.RETRY] = "$retried"
        }

        val request = service.fetchVideo(params)

        request.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                showUnavailable()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    // A successful response with a null body throws at the !! below, is caught and
                    // routed to onFailure, ending on the unavailable message.
                    val videoUrl = response.body()

                    if (response.isSuccessful) {
                        load(videoUrl!!)
                    } else onFailure(call, Exception("$TAG.fetchVideo() ${call.request().url}}"))
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

        })
    }

    /**
     * Marks playback as started even when it fails. YouTube, mp4 and m3u8 URLs go straight to
     * load; any other URL is resolved by fetchVideo first. No network or an empty URL shows the
     * unavailable message.
     */
    fun startPlayback() {
        started = true
        if (DeviceInfo.isNetworkAvailable(requireContext()) && url.isNotEmpty()) {

            if (url.contains("youtube") || url.contains("mp4") || url.contains("m3u8")) {
                load(url)
            } else {
                fetchVideo(url)
            }
        } else {
            showUnavailable()
        }
    }

    /**
     * Hides every playback view and the progress bar, leaving only the warning text.
     */
    fun showUnavailable() {
        warningMessage?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        playerView?.visibility = View.GONE
        webView?.visibility = View.GONE

        warningMessage?.text = mApp.getString(R.string.message_video_not_available)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(logTag, "onCreate $position $visible $url")
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing URL argument becomes an empty string, which startPlayback treats as
            // unavailable.
            url = it.getString(ARG_URL).orEmpty()
            position = it.getInt(ARG_POSITION)
        }

    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Utils.log(logTag, "onCreateView $position $visible $url")

        // Views are cached in fields here; every later access is null-safe, so calls made before
        // this point do nothing to the UI.
        return inflater.inflate(R.layout.fragment_video, container, false).apply {

            webView = findViewById(R.id.video_webview)
            playerView = findViewById(R.id.player_view)
            progressBar = findViewById(R.id.progress_bar)
            warningMessage = findViewById(R.id.warning_message)
            openInYoutubeButton = findViewById(R.id.open_in_youtube_btn)
        }
    }

    override fun onDestroy() {
        Utils.log(logTag, "onDestroy() $position $visible $url")

        // Releases both the WebView and the player before the fragment is destroyed.
        releasePlayer()
        super.onDestroy()
    }

    override fun onPause() {
        Utils.log(logTag, "onPause() $position $visible $url")
        super.onPause()
        pausePlayback()
        // Set after pausing so onResume knows a resume is needed.
        paused = true
    }

    override fun onResume() {
        Utils.log(logTag, "onResume() $position $visible $url")
        super.onResume()
        // if we paused and now we go back to our fragment
        if (paused && visible) resumePlayback()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(logTag, "onViewCreated $position $visible $url")
        super.onViewCreated(view, savedInstanceState)
        // Only the first page starts here; later pages start from setUserVisibleHint.
        if (isLive && position == 0) startPlayback()
    }

    fun pausePlayback() {
        webView?.onPause()
        player?.playWhenReady = false
    }

    fun resumePlayback() {
        webView?.onResume()
        player?.playWhenReady = true
    }
    /**
     * Shows the YouTube-only message and an open button in place of the video, hiding the other
     * views.
     */
    fun showYoutubeAppOnly() {
        warningMessage?.apply {
            visibility = View.VISIBLE
            text = getString(R.string.message_video_youtube_app_only)
        }

        openInYoutubeButton?.apply {
            visibility = View.VISIBLE
            setOnClickListener { openInYoutube(it) }
        }

        progressBar?.visibility = View.GONE
        playerView?.visibility = View.GONE
        webView?.visibility = View.GONE
    }

    private fun openInYoutube(view: View?) {

        val regularUrl = "https://www.youtube.com/watch?v="

        val vId =
                url.replace("https://www.youtube.com/embed/", "")

        // With exactly 11 characters the vnd.youtube scheme is tried first, and if no activity
        // handles it the watch URL is opened instead.
        if (vId.length == 11) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$vId"))

                startActivity(intent)
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                ex.printStackTrace()

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$regularUrl$vId"))
                startActivity(intent)
            }
        } else {
            // Any other URL is opened as given by whatever app handles it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(logTag, "setUserVisibleHint $position $visible $url $isVisibleToUser")
        super.setUserVisibleHint(isVisibleToUser)
        // visible is assigned only after this logic, so the log line above prints the previous
        // value. A later page starts on its first visible hint; once started, hints toggle between
        // resuming and pausing.
        if (isVisibleToUser && !started && position > 0) {
            startPlayback()
        } else if (started) {
            if (isVisibleToUser) {
                resumePlayback()
            } else {
                pausePlayback()
            }
        }
        visible = isVisibleToUser
    }

    companion object {
        private val logTag = VideoFragment::class.java.simpleName
        private const val ARG_URL = "video_url"
        private const val ARG_POSITION = "video_position"

        val TAG: String
            get() = logTag

        /**
         * The arguments bundle is read back in onCreate.
         */
        @JvmStatic
        fun newInstance(video: String, position: Int): VideoFragment {
            return VideoFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, video)
                    putInt(ARG_POSITION, position)
                }
            }
        }
    }
}
