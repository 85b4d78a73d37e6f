/*
 * Drives the news list screens under Robolectric against the local HTTP server in NewsApiStandIn,
 * checking which requests reach it and what the screens then show. Each test starts from
 * Phone.setUp() and an empty request log. restore() afterwards turns the server's availability and
 * bonus list back on and writes back its settings. latestList() opens the main screen and waits
 * until the latest-news list is visible. listScreen() opens the list screen for given extras. The
 * tests then read the request log, SettingsManager and the visible texts.
 */
package com.calrodex.partizan

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.calrodex.partizan.activities.MainActivity
import com.calrodex.partizan.activities.NewsActivity
import com.calrodex.partizan.activities.NewsListActivity
import com.calrodex.partizan.fragments.NewsFragment
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.host.NewsApiStandIn
import com.calrodex.partizan.host.Phone
import com.calrodex.partizan.models.News
import com.calrodex.partizan.services.NewsAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for every test, so this copy holds the server settings as they
     * were before the current test changed them.
     */
    private val savedSettings = NewsApiStandIn.settings.deepCopy()

    @Before
    fun setUp() {
        Phone.setUp()
        // The request log lives in the server object, not in the test, so it is emptied here and
        // each test's assertions see only the calls it caused.
        NewsApiStandIn.requests.clear()
    }

    @After
    fun restore() {
        // Runs after every test, also one that failed, so a server left unavailable or without the
        // bonus list does not carry into the next test; each key of the saved copy is written back
        // over what the test stored under it.
        NewsApiStandIn.available = true
        NewsApiStandIn.bonusListSent = true
        savedSettings.entrySet().forEach { NewsApiStandIn.settings.add(it.key, it.value) }
    }

    private fun texts(activity: FragmentActivity) = Phone.visibleTexts(activity.window.decorView)
    /**
     * The server logs each call as method plus URL-decoded URI, so this keeps only list requests
     * and lets callers match parameters as plain text, commas and spaces included.
     */
    private fun newsRequests() = NewsApiStandIn.requests.filter { it.startsWith("GET /via/api/v5/news?") }

    /**
     * Waits for the child fragment whose news_list_type argument is 2 to show its list; if that
     * never happens, list stays unassigned and the return throws.
     */
    private fun latestList(): Pair<MainActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var list: RecyclerView
        Phone.waitUntil {
            val fragment = main.supportFragmentManager.fragments.firstOrNull()?.childFragmentManager?.fragments
                ?.firstOrNull { it.arguments?.getInt("news_list_type") == 2 && it.view != null }
            fragment?.view?.findViewById<RecyclerView>(R.id.news_recycler_view)?.also { list = it }?.visibility == View.VISIBLE
        }
        return main to list
    }

    /**
     * The caller fills in the extras, for example a news_tag or a news_list_type number.
     */
    private fun listScreen(extras: Intent.() -> Unit) = Robolectric.buildActivity(NewsListActivity::class.java,
        Intent(app, NewsListActivity::class.java).apply(extras)).setup().get()

    @Test
    fun latestListLoadsCachesAndStoresTheApiSettings() {
        // Feeds the app the server's current settings, as text, before the main screen opens.
        app.setApiSettings(settings(NewsApiStandIn.settings.toString()))
        repeat(5) { SettingsManager.setAppStarted(app) }
        val (main, list) = latestList()
        assertTrue(newsRequests().first().contains("t=list") && newsRequests().first().contains("tag=partizan"))
        val adapter = list.adapter as NewsAdapter
        // A page holds 20 items when no other limit is sent, and ad and bonus rows may come on
        // top, hence a lower bound rather than an exact count.
        assertTrue(adapter.itemCount >= 20)
        // These reads show that the list, popular tags, sources and website from the answer were
        // saved through SettingsManager, not only displayed.
        assertTrue(SettingsManager.getLatestNews(app).contains("Partizan slavio u derbiju"))
        assertTrue(SettingsManager.getPopularTags(app).contains("*derbi"))
        assertTrue(SettingsManager.getSourcesJson(app).contains("sportklub"))
        assertEquals("https://crnobeli.example", SettingsManager.getWebsite(app, false))
        assertTrue(app.isInitialized)
        // Ad placeholders at the API's positions, the bonus video at its own.
        assertEquals(2, adapter.getItemViewType(5))
        assertEquals(1, adapter.getItemViewType(3))
        // The ad stand-in never fills, so the ad row collapses.
        val adRow = adapter.createViewHolder(list, 1)
        adapter.bindViewHolder(adRow, 3)
        // The condition is never met, so this call only lets time pass until the ad load has given
        // up, before the row is checked.
        Phone.waitUntil(1) { false }
        assertEquals(View.GONE, adRow.itemView.findViewById<View>(R.id.news_card_view).visibility)
        assertTrue("Pretraga tagova" in texts(main))

        // Page 1 had 20 results, so more are asked for; page 2 is empty and ends paging.
        assertTrue(adapter.mMoreNewsAvailable)
        // Calls the adapter's load-more hook directly instead of scrolling, which asks the server
        // for page 2.
        adapter.mOnLoadMoreListener!!.onLoadMore()
        // Both conditions are waited for together, since the request can be logged before its
        // answer has cleared the flag.
        Phone.waitUntil { newsRequests().any { it.contains("p=2") } && !adapter.mMoreNewsAvailable }
        assertFalse(adapter.mMoreNewsAvailable)
        // Both pages carried the same bonus videos; equal items are kept once.
        assertEquals(2, app.bonusVideos.size)
    }

    @Test
    fun answerWithoutBonusListStillShowsItsNews() {
        // The news answers now lack the bonusList2 field altogether.
        NewsApiStandIn.bonusListSent = false
        val list = listScreen { putExtra("news_tag", "humska") }
        assertTrue(Phone.waitUntil { "Humska dobija novu rasvetu" in texts(list) })
    }

    @Test
    fun rowReusedForNewsWithoutImageDropsThePendingImage() {
        // The image path is on the local server, which serves it from its data folder, so a real
        // load is under way when the row is rebound.
        val withImage = News().apply { id = 1L; title = "Sa slikom"; image = NewsApiStandIn.baseUrl + "/images/lg/n1.png" }
        val adapter = NewsAdapter(app, arrayListOf(withImage, News().apply { id = 2L; title = "Bez slike" }))
        adapter.mCustomList = true
        val row = adapter.createViewHolder(FrameLayout(app), 0) as NewsAdapter.NewsHolder
        adapter.bindViewHolder(row, 0)
        // The same holder is rebound to the item without an image while the first image may still
        // be loading.
        adapter.bindViewHolder(row, 1)
        // Picasso hands its results on after a short delay, so the phone's clock is moved on.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(100) }
        // Twenty rounds move the main looper on by 6 seconds in all, with 2 seconds of real sleep
        // for the loader's threads; the card must still be hidden after that.
        assertEquals(View.GONE, row.mImageCardView.visibility)
    }

    @Test
    fun offlineFirstPageShowsTheCachedListElseTheMessage() {
        // The first opening loads the list from the server and caches it; the second one, with the
        // server answering 503, must fall back on that cache.
        latestList()
        NewsApiStandIn.available = false
        val (_, cached) = latestList()
        assertTrue(cached.adapter!!.itemCount >= 20)
        assertFalse((cached.adapter as NewsAdapter).mMoreNewsAvailable)

        // With the cache emptied and no active network, the main screen has nothing to show but
        // the offline message and its retry button.
        SettingsManager.setLatestNews(app, "")
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.waitUntil { "Nema internet konekcije" in texts(main) }
        assertTrue("Pokušaj ponovo" in texts(main))
    }

    @Test
    fun disabledApiShowsItsMessageAndButton() {
        // The server sends this flag in the settings of each news answer, which the main screen
        // reads.
        NewsApiStandIn.settings.addProperty("enabled", false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Phone.waitUntil { "Servis je privremeno isključen." in texts(main) })
        assertTrue("Posetite sajt" in texts(main))
    }

    @Test
    fun newerApiVersionShowsTheUpdateDialogAndLongerSourcesTheNewSourcesDialog() {
        // With a versionCode of 45 in the settings and an empty sources list stored, the server's
        // sources outnumber the stored ones; one list load must bring up both dialogs.
        NewsApiStandIn.settings.addProperty("versionCode", 45)
        SettingsManager.setSourcesJson(app, "[]")
        latestList()
        // The collected messages also serve as the failure text, to show which dialogs did appear.
        val messages = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message).text.toString() }
        assertTrue(messages.toString(), "Dostupna je nova verzija aplikacije Crno-beli Info." in messages)
        assertTrue(messages.toString(), messages.any { it.startsWith("Dodati su novi izvori") })
    }

    @Test
    fun sportTabsAndTabOptionLoadWhenShownWithMySourcesFilter() {
        // The stored sources and the chosen sources are set up, with one source removed from the
        // chosen ones, before the main screen opens.
        app.setApiSettings(settings(NewsApiStandIn.settings.toString()))
        SettingsManager.setSourcesJson(app, NewsApiStandIn.settings.get("sourcesJson").asString)
        app.initSources()
        SettingsManager.removeSource(app, "mozzart")
        app.checkMySources()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(9, pager.adapter!!.count)
        // Once the first tab has asked for news, no sc=fudbal request may exist yet: a tab's list
        // loads only when that tab is shown.
        Phone.waitUntil { newsRequests().isNotEmpty() }
        assertFalse(newsRequests().any { it.contains("sc=fudbal") })

        pager.setCurrentItem(2, false)
        assertTrue(Phone.waitUntil { newsRequests().any { it.contains("tag=evroliga,evroliga") && it.contains("sc=kosarka") } })
        pager.setCurrentItem(3, false)
        // The fourth tab passes the chosen sources in s=, and the source removed above must not be
        // among them.
        assertTrue(Phone.waitUntil { newsRequests().any { it.contains("sc=fudbal") && it.contains("s=") && !it.contains("mozzart") } })
    }

    @Test
    fun newsNotLoadedIsFetchedByIdElseTheErrorIsShown() {
        // Only the id is passed, so the news must come from the server's id lookup; showing it
        // also adds the id to the archive.
        val activity = Robolectric.buildActivity(NewsActivity::class.java,
            Intent(app, NewsActivity::class.java).putExtra("news_id", 3L)).setup().get()
        assertTrue(Phone.waitUntil { "Evroliga: Partizan savladao Real u Areni" in texts(activity) })
        assertTrue(SettingsManager.getMyArchive(app).contains("3"))

        // The server answers an unknown id with settings but no news field, which the screen must
        // report as a server error.
        val missing = Robolectric.buildActivity(NewsActivity::class.java,
            Intent(app, NewsActivity::class.java).putExtra("news_id", 999L)).setup().get()
        assertTrue(Phone.waitUntil { "Greška na serveru, pokušajte ponovo" in texts(missing) })
    }

    @Test
    fun readNewsShowsAlreadyReadWhenTheListComesBack() {
        val controller = Robolectric.buildActivity(NewsListActivity::class.java,
            Intent(app, NewsListActivity::class.java).putExtra("news_tag", "humska")).setup()
        val list = controller.get()
        assertTrue(Phone.waitUntil { "Humska dobija novu rasvetu" in texts(list) })
        assertFalse("Pročitano" in texts(list))
        // Archives news 12 while the screen is open; the pass from pause back to resume is where
        // the list is expected to show the change.
        SettingsManager.addArchive(app, 12)
        controller.pause().stop().restart().start().resume()
        assertTrue(Phone.waitUntil { "Pročitano" in texts(list) })
    }

    @Test
    fun recreatedListScreenKeepsOneList() {
        val controller = Robolectric.buildActivity(NewsListActivity::class.java,
            Intent(app, NewsListActivity::class.java).putExtra("news_tag", "humska")).setup()
        // Recreating rebuilds the activity from its saved state, fragments included, so the screen
        // must not add a second NewsFragment on top.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is NewsFragment })
    }

    @Test
    fun newsListScreenOpensEachListType() {
        val tag = listScreen { putExtra("news_tag", "humska") }
        assertEquals("HUMSKA", tag.findViewById<TextView>(R.id.header_title).text.toString())
        assertTrue(Phone.waitUntil { newsRequests().any { it.contains("tag=humska") } })

        listScreen { putExtra("news_list_type", 4) }
        // List type 4 asks for trending news over a 48-hour period with a limit of 40.
        assertTrue(Phone.waitUntil { newsRequests().any { it.contains("nt=trending") && it.contains("period=48") && it.contains("l=40") } })

        // A commented news id is recorded so that list type 7 has ids to ask for.
        SettingsManager.addComment(app, 1)
        listScreen { putExtra("news_list_type", 7) }
        assertTrue(Phone.waitUntil { newsRequests().any { it.contains("ids=1,") && it.contains("l=100") } })

        val sport = listScreen { putExtra("news_list_type", 22) }
        // The trailing & shows the subcategory list ends after its last entry; the space appears
        // because the log is decoded.
        assertTrue(Phone.waitUntil { newsRequests().any { it.contains("sc=tenis,rukomet,odbojka,vaterpolo,atletika,borilacki,ostali sportovi&") } })
        assertTrue(Phone.waitUntil { "Odbojkaši Partizana u finalu kupa" in texts(sport) })

        // List type 3 makes the screen finish at once.
        assertTrue(listScreen { putExtra("news_list_type", 3) }.isFinishing)
    }

    @Test
    fun archiveListDeletesTheArchiveAfterTheDialog() {
        SettingsManager.addArchive(app, 4)
        val archive = listScreen { putExtra("news_list_type", 6) }
        assertTrue(Phone.waitUntil { "Trener najavio promene u sastavu za subotu" in texts(archive) })
        archive.findViewById<View>(R.id.header_delete_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // button1 is the dialog's positive button; pressing it must clear the archive and close
        // the screen.
        dialog.findViewById<Button>(android.R.id.button1)!!.performClick()
        assertTrue(Phone.waitUntil { archive.isFinishing })
        assertTrue(SettingsManager.getMyArchive(app).isEmpty())
    }
}
