/*
 * Holds process-wide state for the app. onCreate sets the singleton and starts ads and Firebase,
 * then loads saved settings and parses the stored source list into mSourcesMap, where
 * checkMySources reconciles it with the user's saved sources. Remote ApiSettings drive most
 * getters, which return fixed defaults while apiSettings is null. Each ad-type check goes through
 * shouldLoadAds, which needs settings, adsEnabled and a user level above zero. Loaded news and
 * bonus videos are kept in public in-memory sets.
 */
package com.calrodex.partizan

import android.os.Bundle
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.News
import com.calrodex.partizan.models.pojo.Advert
import com.calrodex.partizan.models.pojo.ApiSettings
import com.calrodex.partizan.models.pojo.SocialNetwork
import com.calrodex.partizan.models.pojo.Source
import com.calrodex.partizan.models.pojo.TabOption
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import java.util.Random

class App : MultiDexApplication() {

    private lateinit var mFBAnalytics: FirebaseAnalytics
    private var apiSettings: ApiSettings? = null
    /**
     * Keyed by each Source's source field. It stays empty until initSources parses a non-empty
     * list, and the sourcesMap getter retries the parse while it is empty.
     */
    private val mSourcesMap: MutableMap<String?, Source?> = HashMap()
    /**
     * A HashSet has no order, so getNews looks entries up by id with a linear scan.
     */
    var loadedNews: MutableSet<News> = HashSet()
    /**
     * A LinkedHashSet keeps insertion order, so the index that getVideoNews counts to stays the
     * same from call to call.
     */
    var bonusVideos: MutableSet<News> = LinkedHashSet()

    var showRateDialog = true

    var shareAppDialogCounter = 0

    // Points collected towards showing an interstitial ad
    var interstitialPointCounter = 0

    /**
     * Set only by checkMySources. It is true when the user has saved fewer sources than the parsed
     * list holds.
     */
    var isCustomSources = false

    override fun onCreate() {
        Utils.log(TAG, "onCreate")
        super.onCreate()
        // Assigned before the other init calls, so get() hands back this instance from then on.
        INSTANCE = this
        MultiDex.install(this)
        initAds()
        initFirebase()
        SettingsManager.setAppStarted(this)
        SettingsManager.initApiSettings(this)
        initSources()
        Utils.getUserId(this) // Initialize user id
    }

    /**
     * Becomes true only after setApiSettings receives a non-null value. Until then the getters
     * below return their defaults.
     */
    val isInitialized: Boolean
        get() = apiSettings != null

    private fun initAds() {
        MobileAds.initialize(this)
    }

    fun disableAppOpenAd() {
        if (apiSettings != null) apiSettings!!.appOpenAdEnabled = false
    }

    val ad: Advert?
        get() = if (apiSettings != null) apiSettings!!.advert else null
    val adPositions: IntArray
        get() = if (apiSettings != null && apiSettings!!.adPositions != null) {
            apiSettings!!.adPositions!!
        } else IntArray(0)

    /**
     * A source missing from the map, or one with no display value, gets the fixed fallback label.
     */
    fun getDisplaySource(source: String): String {
        val src = sourcesMap[source]
        return if (src == null || src.display == null) "Crno-beli Info" else src.display!!
    }

    val interstitialAdPointsLimit: Int
        get() = if (apiSettings != null) apiSettings!!.interstitialAdPointsLimit else 9

    /**
     * Returns the first loaded item whose id matches. A null id never matches anything, so it
     * always gives null.
     */
    fun getNews(newsId: Long?):News? {
        for (n in loadedNews) {
            if (newsId != null && newsId == n.id) {
                return n
            }
        }
        return null
    }

    val socialNetworks: List<SocialNetwork?>
        get() = if (apiSettings != null && apiSettings!!.socialNetworks != null) {
            apiSettings!!.socialNetworks!!
        } else emptyList()

    fun getSourceIcon(source: String): String {
        val src = sourcesMap[source]
        return if (src == null || src.icon == null) "" else src.icon!!
    }

    /**
     * An empty map triggers a fresh parse on every read, so an empty stored list means each read
     * goes back to SettingsManager.
     */
    val sourcesMap: Map<String?, Source?>
        get() {
            if (mSourcesMap.isEmpty()) {
                initSources()
            }
            return mSourcesMap
        }

    val tabOption: TabOption?
        get() = if (apiSettings != null) apiSettings!!.tabOption else null

    /**
     * The default of -1 picks a random index in [0, size); for example, three videos give 0, 1 or
     * 2. Any other index outside that range walks the whole set and returns null, as does an empty
     * set.
     */
    fun getVideoNews(position: Int = -1): News? {
        var position = position
        if (!bonusVideos.isEmpty()) {
            if (position == -1) {
                position = Random().nextInt(bonusVideos.size) // random video
            }
            val iterator =
                bonusVideos.iterator()
            var i = 0
            while (iterator.hasNext()) {

                val video = iterator.next()
                if (i == position) {
                    return video.setVideoNews()
                }
                i++
            }
        }
        return null
    }

    val videoPositions: IntArray
        get() = if (apiSettings != null && apiSettings!!.videoPositions != null) {
            apiSettings!!.videoPositions!!
        } else IntArray(0)

    /**
     * Synchronized so concurrent callers cannot interleave the clear and the refill. An empty
     * stored string returns early and leaves the map unchanged. A parse exception is sent to
     * Crashlytics before the map is cleared, so the old entries survive.
     */
    @Synchronized
    fun initSources() {
        val sourcesString = SettingsManager.getSourcesJson(this)
        if(sourcesString.isEmpty()) return
        try {
            val type =
                object : TypeToken<List<Source>>() {}.type
            val sources =
                Utils.GSON.fromJson<ArrayList<Source>>(sourcesString, type)
            if (sources != null) {
                mSourcesMap.clear()
                for (source in sources) {
                    mSourcesMap[source.source] = source
                }
            }
            // Runs inside the synchronized block; it reads the map just filled, so a list with no
            // source does not re-enter initSources.
            checkMySources()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Compares the build against the remote versionCode. With no settings the remote value is 0,
     * so the result is true. For example, build 42 against remote 45 gives false.
     */
    val isGreen: Boolean
        get() {
            val versionCode = if (apiSettings != null) apiSettings!!.versionCode else 0
            return BuildConfig.VERSION_CODE >= versionCode
        }

    /**
     * With save set to false the settings are only kept in memory. A null value is never written
     * to storage but still clears the in-memory settings.
     */
    fun setApiSettings(apiSettings: ApiSettings?, save: Boolean = true) {
        if (apiSettings != null && save) {
            val settings =
                Utils.GSON.toJson(apiSettings)
            SettingsManager.setApiSettings(this, settings)
        }
        this.apiSettings = apiSettings
    }

    /**
     * Only reads the current map, so it does not re-enter initSources.
     */
    fun checkMySources() {
        val sources = ArrayList<String?>(mSourcesMap.keys)
        val mySources =
            HashSet<String?>(SettingsManager.getMySources(this))
        // No saved sources means this is the first run, so every parsed source key is saved.
        if (mySources.isEmpty()) {
            // Initial setup on first app open
            for (source in sources) {
                SettingsManager.addSource(this, source!!)
            }
        } else if (sources.isNotEmpty()) {
            for (mySource in mySources) {
                if (!sources.contains(mySource)) {
                    SettingsManager.removeSource(this, mySource!!)
                }
            }
        }
        // For example, 10 parsed sources and 7 saved gives true. The saved list is read again here
        // so it reflects the additions and removals above.
        isCustomSources =
            SettingsManager.getMySources(this).size < sources.size
    }

    private fun initFirebase() {
        mFBAnalytics = FirebaseAnalytics.getInstance(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        // Log notification token on start
        // Get token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Utils.log(TAG, "getInstance failed")
                task.exception?.printStackTrace()
                return@addOnCompleteListener
            }
            val token = task.result
            Utils.log(TAG, "token: $token")
        }

        // Subscribe to topic
        FirebaseMessaging.getInstance().subscribeToTopic(CONST.API_TAG.replace(" ", ""))
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Utils.log(TAG, "subscribed")
                    return@addOnCompleteListener
                }
                Utils.log(TAG, "subscribed NOT")
            }

        // Crashlytics
        FirebaseCrashlytics.getInstance().setUserId(Utils.getUserId(this))
    }

    /**
     * Builds tag_msg1_msg2_, skipping empty messages, then turns spaces into underscores and
     * lowercases the result. For example, ("Open News", "Sport", "") becomes "open_news_sport_",
     * keeping the trailing underscore. Any exception is sent to Crashlytics instead of being
     * thrown.
     */
    fun logEvent(tag: String, vararg messages: String) {
        try {
            val builder = StringBuilder()
            builder.append(tag)
            builder.append("_")
            for (message in messages) {
                if (message.isNotEmpty()) builder.append(String.format("%s_", message))
            }
            val event = builder.toString().replace(" ", "_").lowercase()
            Utils.log(
                "$TAG [EVENT]",
                event
            )
            mFBAnalytics.logEvent(event, Bundle())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * The opposite default to isGreen: with no settings the build is compared to Int.MAX_VALUE, so
     * the result is false.
     */
    val isLatestVersion: Boolean
        get() = BuildConfig.VERSION_CODE >= if (apiSettings != null) apiSettings!!.versionCode else Int.MAX_VALUE

    fun shouldLoadAds(): Boolean {
        return apiSettings != null && apiSettings!!.adsEnabled && SettingsManager.getUserLevel(this) > 0
    }

    fun shouldLoadCollapsibleAds(): Boolean {
        return (shouldLoadAds()
                && apiSettings != null && apiSettings!!.collapsibleAdsEnabled)
    }

    fun shouldLoadNativeAds(): Boolean {
        return (shouldLoadAds()
                && apiSettings != null && apiSettings!!.nativeAdsEnabled)
    }

    fun shouldLoadInterstitialAds(): Boolean {
        return (shouldLoadAds()
                && apiSettings != null && apiSettings!!.interstitialAdsEnabled)
    }

    /**
     * Also asks SettingsManager whether an app-open ad is due. disableAppOpenAd turns this off for
     * the session by clearing the flag in memory only.
     */
    fun shouldLoadAppOpenAd(): Boolean {
        return (shouldLoadAds()
                && apiSettings != null && apiSettings!!.appOpenAdEnabled && SettingsManager.shouldShowAppOpenAd(
            this
        ))
    }

    fun shouldLoadComments(): Boolean {
        return apiSettings != null && apiSettings!!.commentsEnabled
    }

    /**
     * A missing density, or a density of 0, falls back to 1 so every id matches and the modulo
     * never divides by zero. With a density of 3, id 9 gives true and id 10 gives false.
     */
    fun isSourceContent(newsId: Long): Boolean {
        val newsDensity =
            if (apiSettings == null || apiSettings!!.newsDensity == 0) 1 else apiSettings!!.newsDensity
        return newsId % newsDensity == 0L
    }

    /**
     * Ads are allowed on every item when isGreen is true. Otherwise they are allowed only on ids
     * that are not a multiple of the density.
     */
    fun shouldLoadAdsOnThisContent(newsId: Long): Boolean {
        return isGreen || !isSourceContent(newsId)
    }

    companion object {
        private lateinit var INSTANCE: App
        val TAG: String = App::class.java.simpleName

        fun get(): App {
            if (!::INSTANCE.isInitialized) {
                INSTANCE = App()
            }
            return INSTANCE
        }
    }
}
