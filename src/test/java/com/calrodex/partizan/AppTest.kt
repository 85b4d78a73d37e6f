/*
 * Robolectric tests of app-wide behaviour: the start from the splash screen to the main screen and
 * its bottom navigation; App's settings-driven decisions on ads, interstitial points, source
 * content and version; stored sources, digest tags, analytics event names and the user id.
 * Phone.setUp runs before each test. ApiSettings are built from JSON through the settings helper.
 */
package com.calrodex.partizan

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calrodex.partizan.activities.MainActivity
import com.calrodex.partizan.activities.NewsListActivity
import com.calrodex.partizan.activities.SplashActivity
import com.calrodex.partizan.fragments.NewsPagerFragment
import com.calrodex.partizan.fragments.SettingsFragment
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.host.Phone
import com.calrodex.partizan.models.pojo.ApiSettings
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Parses JSON with the app's own Gson, so each test sets only the fields it cares about.
 */
fun settings(json: String): ApiSettings = Utils.GSON.fromJson(json, ApiSettings::class.java)

@RunWith(RobolectricTestRunner::class)
class AppTest {
    // This is a getter, so each use reads the current application instance.
    private val app: App get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = Phone.setUp()

    @Test
    fun startOpensMainScreenWithNewsPagerAndBottomNavigation() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Moving the main looper clock ahead by one second lets main-thread work posted with up to
        // that delay run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // MainActivity is built from the very intent the splash screen started.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_layout) is NewsPagerFragment)
        // Waits until the pager shows a headline returned by the news API.
        assertTrue(Phone.waitUntil { "Partizan slavio u derbiju pred punim stadionom" in Phone.visibleTexts(main.window.decorView) })
        assertTrue(SettingsManager.getLastActive(main) <= System.currentTimeMillis())

        val navigation = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_layout)
        navigation.selectedItemId = R.id.trending
        // Trending starts the list with type 4, and comments with type 7.
        assertEquals(4, shadowOf(main).nextStartedActivity.getIntExtra("news_list_type", 0))
        navigation.selectedItemId = R.id.comments
        val comments = shadowOf(main).nextStartedActivity
        assertEquals(NewsListActivity::class.java.name, comments.component!!.className)
        assertEquals(7, comments.getIntExtra("news_list_type", 0))
        navigation.selectedItemId = R.id.settings
        // Idling is needed because the fragment transaction commits on a later pass of the main
        // loop.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_layout) is SettingsFragment)
    }

    @Test
    fun adsNeedSettingsAndUserLevelFromLaunchCounter() {
        // App.onCreate counted one launch; user level rises every 6 launches.
        app.setApiSettings(settings("""{"adsEnabled":true,"interstitialAdsEnabled":true,"nativeAdsEnabled":false}"""))
        // With one launch counted the level is 0, so ads are off even though the settings enable
        // them. Five more launches make six, which gives level 1.
        assertEquals(0, SettingsManager.getUserLevel(app))
        assertFalse(app.shouldLoadAds())
        repeat(5) { SettingsManager.setAppStarted(app) }
        assertEquals(1, SettingsManager.getUserLevel(app))
        assertTrue(app.shouldLoadAds())
        assertTrue(app.shouldLoadInterstitialAds())
        assertFalse(app.shouldLoadNativeAds())
        // Clearing the settings turns ads off again.
        app.setApiSettings(null)
        assertFalse(app.shouldLoadAds())
    }

    @Test
    fun interstitialPointsCollectUntilTheLimit() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        app.setApiSettings(settings("""{"interstitialAdPointsLimit":4}"""))
        // The counter is reset so that points from earlier runs do not count.
        app.interstitialPointCounter = 0
        // 3 points stay under the limit of 4. One more makes 4, which reaches it.
        activity.initInterstitialAd(3)
        assertFalse(activity.shouldShowInterstitialAd())
        activity.initInterstitialAd(1)
        assertTrue(activity.shouldShowInterstitialAd())
        // The ad stand-in never fills, so no ad is available and the points stay.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isInterstitialAdAvailable)
        assertEquals(4, app.interstitialPointCounter)
        app.setApiSettings(null)
        // With no settings, the limit falls back to 9.
        assertEquals(9, app.interstitialAdPointsLimit)
    }

    @Test
    fun sourceContentFollowsNewsDensity() {
        app.setApiSettings(settings("""{"newsDensity":3,"versionCode":45}"""))
        // With density 3, content 6 counts as the sources' content and 4 does not. With density 0,
        // 7 counts as well.
        assertTrue(app.isSourceContent(6))
        assertFalse(app.isSourceContent(4))
        // Not green: ads only on content that is not the sources'.
        assertTrue(app.shouldLoadAdsOnThisContent(4))
        assertFalse(app.shouldLoadAdsOnThisContent(6))
        app.setApiSettings(settings("""{"newsDensity":0}"""))
        assertTrue(app.isSourceContent(7))
    }

    @Test
    fun greenAndLatestVersionCompareTheBuildWithTheApi() {
        app.setApiSettings(null)
        // With no settings the app is green but not on the latest version. versionCode 44, equal
        // to BuildConfig.VERSION_CODE, makes both true, and 45 makes both false.
        assertTrue(app.isGreen)
        assertFalse(app.isLatestVersion)
        app.setApiSettings(settings("""{"versionCode":44}"""))
        assertTrue(app.isGreen && app.isLatestVersion)
        app.setApiSettings(settings("""{"versionCode":45}"""))
        assertFalse(app.isGreen || app.isLatestVersion)
        // Saved settings come back on the next start.
        app.setApiSettings(null, false)
        // The last settings stored were the ones with versionCode 45, so reading them back leaves
        // the build not the latest.
        SettingsManager.initApiSettings(app)
        assertFalse(app.isLatestVersion)
    }

    @Test
    fun storedSourcesThatHoldNoSourceLeaveTheMapEmpty() {
        // "[]" holds no source, so nothing is custom.
        SettingsManager.setSourcesJson(app, "[]")
        app.initSources()
        assertTrue(app.sourcesMap.isEmpty())
        assertFalse(app.isCustomSources)
    }

    @Test
    fun favouriteTagCountsInTheDigestOnceItHoldsTwoHundredTags() {
        // The 200 identical tags come back as one entry, and the favourite tag is appended after
        // them.
        SettingsManager.addDigestedTags(app, ArrayList(List(200) { "stari tag" }))
        SettingsManager.setPopularTags(app, arrayListOf("novi tag"))
        SettingsManager.addFavouriteTag(app, "novi tag")
        assertEquals(listOf("stari tag", "novi tag"), SettingsManager.getDigestedTags(app))
    }

    @Test
    fun analyticsEventNameJoinsTagAndMessages() {
        val events = FirebaseAnalytics.getInstance(app).events
        // Cleared first, so only the event logged here is checked.
        events.clear()
        app.logEvent("Open", "Main Screen", "", "Tab")
        assertEquals(listOf("open_main_screen_tab_"), events)
    }

    @Test
    fun userIdIsMadeOnceAndKept() {
        // Clearing the cached id makes getUserId create one. It has 9 characters and is stored. A
        // second clear shows that the stored id is read back and not replaced.
        Utils.userId = ""
        val id = Utils.getUserId(app)
        assertEquals(9, id.length)
        assertEquals(id, SettingsManager.getUserId(app))
        Utils.userId = ""
        assertEquals(id, Utils.getUserId(app))
    }
}
