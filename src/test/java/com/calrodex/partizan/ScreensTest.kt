/*
 * Walks through the app's other screens under Robolectric: the videos screen, search tags,
 * settings and the contact form. Screens are built from intents, driven by clicks, and checked
 * through their views, the intents they start, SettingsManager and the request log of
 * NewsApiStandIn, which setUp() clears. This class has no after-test step, so a test that changes
 * the server's availability sets it back itself.
 */
package com.calrodex.partizan

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.calrodex.partizan.activities.ContactUsActivity
import com.calrodex.partizan.activities.MainActivity
import com.calrodex.partizan.activities.NewsActivity
import com.calrodex.partizan.activities.NewsListActivity
import com.calrodex.partizan.activities.SearchActivity
import com.calrodex.partizan.activities.VideosActivity
import com.calrodex.partizan.fragments.SettingsFragment
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.host.NewsApiStandIn
import com.calrodex.partizan.host.Phone
import com.calrodex.partizan.models.News
import com.nex3z.flowlayout.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        Phone.setUp()
        NewsApiStandIn.requests.clear()
    }

    @Test
    fun videosScreenPagesDotsRelatedNewsAndResolvesOtherPages() {
        val news = News().apply {
            id = 3L
            // Three kinds of address, an embed link, a direct file and a web page; only the web
            // page needs resolving through the server.
            videos = arrayListOf("https://www.youtube.com/embed/abcdefghijk", "http://127.0.0.1:1/clip.mp4", "https://video.example/watch/highlights")
        }
        val activity = Robolectric.buildActivity(VideosActivity::class.java,
            Intent(app, VideosActivity::class.java).putExtra("news_item", news)).setup().get()
        assertEquals(3, activity.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.dots_layout).childCount)
        val related = activity.findViewById<RecyclerView>(R.id.related_news_recycler_view)
        assertTrue(Phone.waitUntil { (related.adapter?.itemCount ?: 0) > 0 })
        // The related-news request lists the last path segment of each video, the same segments
        // the server matches related items by.
        assertTrue(NewsApiStandIn.requests.any { it.contains("v=abcdefghijk,clip.mp4,highlights") })

        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        // Showing the web-page video makes the screen ask the server's video endpoint for its
        // address.
        assertTrue(Phone.waitUntil { NewsApiStandIn.requests.any { it.contains("/via/api/v5/video?url=https://video.example/watch/highlights") } })

        // A RecyclerView creates no rows until it is measured and laid out, so it is given a size
        // before row 0 is looked up.
        related.measure(0, 0); related.layout(0, 0, 480, 2000)
        related.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.news_card_view).performClick()
        assertEquals(NewsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun closingTheVideosScreenReleasesItsPlayer() {
        // Counts live threads carrying ExoPlayer's playback thread name, one for each player not
        // yet released.
        fun players() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }
        val before = players()
        val controller = Robolectric.buildActivity(VideosActivity::class.java,
            Intent(app, VideosActivity::class.java).putExtra("video_url", "http://127.0.0.1:1/clip.mp4")).setup()
        assertEquals(before + 1, players())
        controller.pause().stop().destroy()
        // The thread may end a little after release, so the count is waited for.
        assertTrue(Phone.waitUntil(2) { players() == before })
    }

    @Test
    fun videosScreenWithOneUrlHidesDotsAndWithNoneCloses() {
        val one = Robolectric.buildActivity(VideosActivity::class.java,
            Intent(app, VideosActivity::class.java).putExtra("video_url", "https://www.youtube.com/embed/abcdefghijk")).setup().get()
        assertEquals(View.GONE, one.findViewById<View>(R.id.dots_layout).visibility)
        val none = Robolectric.buildActivity(VideosActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
    }

    @Test
    fun searchShowsPopularTagsSortedAndFavouritesNewestFirst() {
        SettingsManager.setPopularTags(app, arrayListOf("transferi", "*derbi", "evroliga", "humska"))
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val popular = search.findViewById<FlowLayout>(R.id.all_tags_layout)
        val chips = (0 until popular.childCount).map { popular.getChildAt(it).findViewById<AppCompatTextView>(R.id.topic_text) }
        // Tags come upper-cased and sorted alphabetically, with the leading * of *derbi dropped.
        assertEquals(listOf("DERBI", "EVROLIGA", "HUMSKA", "TRANSFERI"), chips.map { it.text.toString() })
        assertEquals(ContextCompat.getColor(app, R.color.topic_tx_color), chips[0].currentTextColor)
        assertEquals(View.GONE, search.findViewById<View>(R.id.favourite_tags_layout).visibility)

        chips[2].performClick()
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(NewsListActivity::class.java.name, opened.component!!.className)
        assertEquals("humska", opened.getStringExtra("news_tag"))
        chips[0].performClick()
        // Each tapped tag is stored with a trailing *, newest first, so derbi, tapped last, leads.
        assertEquals(listOf("derbi*", "humska*"), SettingsManager.getFavouriteTags(app))
        // The favourites row is refreshed when the list screen it opened reports back.
        shadowOf(search).receiveResult(opened, android.app.Activity.RESULT_OK, null)
        assertEquals(2, search.findViewById<FlowLayout>(R.id.favourite_tags_layout).childCount)

        // Twelve favourites, tag0 to tag11, are added; ten are kept, so tag11* comes first and
        // tag0* and tag1* drop out.
        repeat(12) { SettingsManager.setPopularTags(app, arrayListOf("tag$it")); SettingsManager.addFavouriteTag(app, "tag$it") }
        assertEquals(10, SettingsManager.getFavouriteTags(app).size)
        assertEquals("tag11*", SettingsManager.getFavouriteTags(app)[0])
        search.findViewById<View>(R.id.favourite_tags_delete).performClick()
        assertTrue(SettingsManager.getFavouriteTags(app).isEmpty())
        assertEquals(View.GONE, search.findViewById<View>(R.id.favourite_tags_title_layout).visibility)
    }

    @Test
    fun settingsSaveTextSizeNotificationsAndSources() {
        SettingsManager.setSourcesJson(app, NewsApiStandIn.settings.get("sourcesJson").asString)
        app.initSources()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // commitNow runs the transaction at once, so the settings views exist on the next line.
        main.supportFragmentManager.beginTransaction().replace(R.id.fragment_layout, SettingsFragment.newInstance()).commitNow()
        main.findViewById<RadioButton>(R.id.settings_text_size_large_rb).performClick()
        assertEquals(1.2f, SettingsManager.getFontSize(app))
        main.findViewById<AppCompatCheckBox>(R.id.settings_notifications_checkbox).performClick()
        assertFalse(SettingsManager.shouldShowNotifications(app))

        val sources = main.findViewById<LinearLayout>(R.id.settings_sources)
        assertEquals(4, sources.childCount)
        assertFalse(app.isCustomSources)
        // Each source row's switch carries the source key as its tag, which is how the one to
        // toggle is found.
        val mozzart = (0 until sources.childCount).map { sources.getChildAt(it).findViewById<SwitchCompat>(R.id.switch_text) }
            .first { it.tag == "mozzart" }
        assertEquals("Mozzart Sport", mozzart.text.toString())
        mozzart.performClick()
        assertFalse(SettingsManager.getMySources(app).contains("mozzart"))
        // Removing a source from the chosen ones marks the sources as custom.
        assertTrue(app.isCustomSources)

        main.findViewById<View>(R.id.settings_archive_btn).performClick()
        assertEquals(6, shadowOf(main).nextStartedActivity.getIntExtra("news_list_type", 0))
        main.findViewById<View>(R.id.settings_contact_us_title).performClick()
        assertEquals(ContactUsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsHideMySourcesWhenNotGreen() {
        NewsApiStandIn.available = false
        // The finally block sets the server back even when an assertion fails.
        try {
            app.setApiSettings(settings("""{"versionCode":45}"""))
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.supportFragmentManager.beginTransaction().replace(R.id.fragment_layout, SettingsFragment.newInstance()).commitNow()
            assertEquals(View.GONE, main.findViewById<View>(R.id.settings_sources_title).visibility)
        } finally {
            NewsApiStandIn.available = true
        }
    }

    @Test
    fun contactChecksTheFormAndSendsTheReport() {
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        val send = contact.findViewById<View>(R.id.contact_send)
        fun fill(id: Int, text: String) = contact.findViewById<AppCompatEditText>(id).setText(text)

        // The form is checked field by field: name, then e-mail, then a message of at least 10
        // characters, each failure with its own toast.
        send.performClick()
        assertEquals("Unesite ime", ShadowToast.getTextOfLatestToast())
        fill(R.id.contact_user_name, "Petar")
        send.performClick()
        assertEquals("Unesite e-mail adresu", ShadowToast.getTextOfLatestToast())
        fill(R.id.contact_user_email, "petar@mail.example")
        // Six characters, short of the 10 needed.
        fill(R.id.contact_user_message, "kratko")
        send.performClick()
        assertEquals("Poruka mora imati bar 10 znakova", ShadowToast.getTextOfLatestToast())
        assertFalse(NewsApiStandIn.requests.any { it.contains("/issue") })

        fill(R.id.contact_user_message, "Aplikacija radi odlično, hvala!")
        send.performClick()
        assertTrue(Phone.waitUntil { contact.findViewById<View>(R.id.contact_success).visibility == View.VISIBLE })
        assertEquals(View.GONE, contact.findViewById<View>(R.id.contact_layout).visibility)
        // The server keeps each posted report body; the last one must hold the name line and v44.
        assertTrue(NewsApiStandIn.reports.last().contains("NAME: Petar") && NewsApiStandIn.reports.last().contains("v44"))
    }
}
