/*
 * Base screen for the app's activities: it tracks interstitial ad progress, shows and cancels one
 * progress dialog at a time, maps sport category types to query strings and icons, and adds
 * Crashlytics context. Ad flow runs through the shared counter on App: initInterstitialAd adds
 * points and loads an ad once the limit is reached, isInterstitialAdAvailable checks it, and
 * showInterstitialAd displays it. Showing the ad resets the counter, and closing it triggers back
 * navigation. The progressDialog field is shared by every show/cancel method, and a non-null value
 * blocks new dialogs until cancelProgressDialog clears it. mApp is only set in onCreate, so
 * members that use it need onCreate to have run.
 */
package com.calrodex.partizan

import android.app.ProgressDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Base activity class
 */

open class BaseActivity : AppCompatActivity() {

    /**
     * Holds the loaded ad only between a successful load and its dismissal or failure to show.
     */
    var interstitialAd: InterstitialAd? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Must not be read before onCreate runs, or lateinit access throws.
     */
    lateinit var mApp: App

    /**
     * Guards dialog display so show() is not called on a finishing or destroyed window.
     */
    fun canShowUi(): Boolean = !(isFinishing || isDestroyed)

    /**
     * Cancels the dialog if it is visible, then clears the field either way. Errors are recorded
     * to Crashlytics instead of being thrown.
     */
    fun cancelProgressDialog() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.cancel()
            }
            // Reset also when the dialog was dismissed by the user or never shown, so a later
            // showProgressDialog is not blocked.
            progressDialog = null
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    // Maps a sport category type (20..25) to its subcategory query value
    fun getSubcategory(type: Int): String {
        // TYPE_BONUS and unknown types fall to the else branch and get an empty string, while
        // getSubcategoryIcon does give TYPE_BONUS its own icon.
        return when (type) {
            CONST.TYPE_FOOTBALL -> "fudbal"
            CONST.TYPE_BASKETBALL -> "kosarka"
            CONST.TYPE_OTHER_SPORTS -> "tenis,rukomet,odbojka,vaterpolo,atletika,borilacki,ostali sportovi"
            CONST.TYPE_FANS -> "navijaci"
            CONST.TYPE_BETTING -> "kladionica"
            CONST.TYPE_FUN -> "sport-zabava"
            else -> ""
        }
    }

    @DrawableRes
    fun getSubcategoryIcon(type: Int): Int {
        return when (type) {
            CONST.TYPE_FOOTBALL -> R.drawable.ic_football
            CONST.TYPE_BASKETBALL -> R.drawable.ic_basketball
            CONST.TYPE_OTHER_SPORTS -> R.drawable.ic_other_sports
            CONST.TYPE_FANS -> R.drawable.ic_fans
            CONST.TYPE_BETTING -> R.drawable.ic_betting
            CONST.TYPE_FUN -> R.drawable.ic_fun
            CONST.TYPE_BONUS -> R.drawable.ic_bonus
            else -> R.drawable.ic_news
        }
    }

    /**
     * Counter example with a limit of 3 on App: counter 2, call with points = 1, counter becomes
     * 3, and 3 >= 3 starts a load. The load also needs a user level above 1. Points are added even
     * when no load follows.
     */
    fun initInterstitialAd(points: Int = 1, adUnitId: String = "") {
        mApp.interstitialPointCounter += points
        Utils.log(TAG, "initInterstitialAd: " + mApp.interstitialPointCounter)
        if (shouldShowInterstitialAd() && SettingsManager.getUserLevel(this) > 1) {
            // An empty adUnitId falls back to the global interstitial string resource.
            val adUnitId = if (adUnitId.isNotEmpty()) adUnitId else getString(R.string.interstitial_global)
            InterstitialAd.load(this, adUnitId, Utils.adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Utils.log(TAG, "onAdFailedToLoad: " + loadAdError.message)
                    interstitialAd = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        // Failing to show is handled like a dismissal: the ad is dropped and back
                        // navigation continues, so the screen is still left.
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            FirebaseCrashlytics.getInstance().recordException(Exception(adError.message))
                            interstitialAd = null
                            onBackPressedDispatcher.onBackPressed()
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Resets the shared counter as soon as the ad appears, so the next ad
                            // needs the full point limit again.
                            mApp.interstitialPointCounter = 0
                        }

                        // Showing the ad stands in for back navigation: once it closes, the
                        // pending back press is replayed.
                        override fun onAdDismissedFullScreenContent() {
                            interstitialAd = null
                            onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            })
        }
    }

    val isInterstitialAdAvailable: Boolean
        get() {
            Utils.log(TAG, "isInterstitialAdAvailable: " + mApp.interstitialPointCounter)
            // Needs both a loaded ad and the counter still at or above the limit. After the ad is
            // shown the counter is 0, so this returns false.
            return interstitialAd != null && shouldShowInterstitialAd()
        }

    fun isProgressDialogShowing(): Boolean = progressDialog != null && progressDialog!!.isShowing

    /**
     * Custom keys are set before super.onCreate, so a crash inside super (such as state
     * restoration) already carries them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey("screen", javaClass.simpleName)
        crashlytics.setCustomKey("sdk_int", Build.VERSION.SDK_INT)
        crashlytics.setCustomKey("manufacturer", Build.MANUFACTURER)
        crashlytics.setCustomKey("model", Build.MODEL)
        crashlytics.setCustomKey("restoring_state", savedInstanceState != null)
        crashlytics.setCustomKey("orientation", resources.configuration.orientation)
        super.onCreate(savedInstanceState)
        mApp = applicationContext as App
    }

    /**
     * Clears the cache directory every time any subclass is destroyed. Failures are caught inside
     * clearCache.
     */
    override fun onDestroy() {
        clearCache()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        FirebaseCrashlytics.getInstance().log("Open screen: " + this.javaClass.simpleName)
    }

    private fun clearCache() {
        try {
            Utils.deleteDirectory(cacheDir)
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * Does nothing when no ad has loaded.
     */
    fun showInterstitialAd() {
        if (interstitialAd != null) interstitialAd?.show(this@BaseActivity)
    }

    fun showProgressDialog() {
        // Allows only one dialog. The field stays set even if canShowUi blocked show(), so
        // cancelProgressDialog must run before another dialog can appear.
        if (progressDialog != null) return
        try {
            progressDialog =  ProgressDialog(this@BaseActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // The default dialog cannot be dismissed by the user. It closes only through
            // cancelProgressDialog.
            progressDialog!!.setCancelable(false)
            progressDialog!!.setMessage(getString(R.string.label_progress_wait))
            if (canShowUi() && progressDialog != null) {
                progressDialog!!.show()
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    fun showSnackbar(message: String) {
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.main_color))
        snackbar.setTextColor(Color.WHITE)
        snackbar.show()
    }

    /**
     * Compares the App-wide counter with the App-wide limit, so points build up across all
     * activities.
     */
    fun shouldShowInterstitialAd(): Boolean {
        Utils.log(TAG, "shouldShowInterstitialAd: " + mApp.interstitialPointCounter)
        return mApp.interstitialPointCounter >= mApp.interstitialAdPointsLimit
    }

    /**
     * Same as the no-arg overload, but the caller chooses the message and whether back or outside
     * touches can cancel it.
     */
    fun showProgressDialog(message: String?, cancelable: Boolean) {
        if (progressDialog != null) return
        try {
            progressDialog =  ProgressDialog(this@BaseActivity)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setCancelable(cancelable)
            progressDialog!!.setMessage(message)
            if (canShowUi() && progressDialog != null) {
                progressDialog!!.show()
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    /**
     * Builds and shows the dialog in one step with ProgressDialog.show, passing indeterminate =
     * false.
     */
    fun showProgressDialog(title: String?, message: String?, cancelable: Boolean) {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this@BaseActivity, title, message, false, cancelable)
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

    companion object {
        val TAG: String = BaseActivity::class.java.simpleName
    }
}
