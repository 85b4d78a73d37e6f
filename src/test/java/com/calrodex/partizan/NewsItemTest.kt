/*
 * Checks how one news item is shown under Robolectric: the article screen, its parcel form, the
 * text-size setting and the photo gallery. news() builds a fresh item on each call; its article
 * holds two paragraphs split by the [::] marker, with one main image, two more images and one
 * video. The tests hand the item over in one of two ways, through app.loadedNews with its id or as
 * a parcelled extra, then read the views and the intents the screens start.
 */
package com.calrodex.partizan

import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.calrodex.partizan.activities.GalleryActivity
import com.calrodex.partizan.activities.NewsActivity
import com.calrodex.partizan.activities.VideosActivity
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.host.Phone
import com.calrodex.partizan.models.News
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsItemTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()

    private fun news() = News().apply {
        id = 501L
        title = "Derbi u nedelju"
        source = "sportklub"
        article = "Prvi pasus.[::]Drugi pasus."
        image = "https://img.example/lg/main.png"
        images = arrayListOf("https://img.example/lg/a.png", "https://img.example/lg/b.png")
        videos = arrayListOf("https://www.youtube.com/embed/abcdefghijk")
    }

    @Before
    fun setUp() = Phone.setUp()

    @Test
    fun loadedNewsIsShownAndMarkedRead() {
        val news = news()
        // The item sits in the app's loaded news before the screen opens, so the id in the intent
        // is all the screen is given.
        app.loadedNews.add(news)
        val activity = Robolectric.buildActivity(NewsActivity::class.java,
            Intent(app, NewsActivity::class.java).putExtra("news_id", news.id)).setup().get()

        assertEquals("Derbi u nedelju", activity.findViewById<AppCompatTextView>(R.id.news_title).text.toString())
        val article = activity.findViewById<LinearLayout>(R.id.news_article)
        // The article is split at the marker into one text view per paragraph, so the second child
        // holds the second paragraph.
        assertEquals("Drugi pasus.", (article.getChildAt(1) as AppCompatTextView).text.toString())
        assertTrue(SettingsManager.getMyArchive(app).contains("501"))

        // Tapping the main image must open the gallery flagged to start on the main image.
        activity.findViewById<View>(R.id.news_image).performClick()
        val gallery = shadowOf(activity).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, gallery.component!!.className)
        assertTrue(gallery.getBooleanExtra("main_image", false))
        activity.findViewById<View>(R.id.videos_layout).performClick()
        assertEquals(VideosActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun newsKeepsItsAdAndVideoFlagsThroughAParcel() {
        val parcel = Parcel.obtain()
        news().setVideoNews().setAdPlaceholder().writeToParcel(parcel, 0)
        // Writing leaves the parcel's position at its end, so it is rewound before the copy is
        // read back.
        parcel.setDataPosition(0)
        val copy = News.CREATOR.createFromParcel(parcel)
        assertTrue(copy.isVideo && copy.isAd)
        assertEquals("Derbi u nedelju", copy.title)
    }

    @Test
    fun textSizeSettingScalesTheArticle() {
        SettingsManager.setFontSize(app, 1.5f)
        app.loadedNews.add(news())
        val activity = Robolectric.buildActivity(NewsActivity::class.java,
            Intent(app, NewsActivity::class.java).putExtra("news_id", 501L)).setup().get()
        val paragraph = activity.findViewById<LinearLayout>(R.id.news_article).getChildAt(0) as AppCompatTextView
        val density = app.resources.displayMetrics.density
        // The expected 24 is 1.5 times 16; pixel size over density gives dp, which equals sp at
        // the default font scale.
        assertEquals(24f, paragraph.textSize / density, 0.5f)
    }

    @Test
    fun galleryPagesPhotosWithCounterAndSharesTheShownOne() {
        val intent = Intent(app, GalleryActivity::class.java).putExtra("news_item", news()).putExtra("main_image", true)
        val activity = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        val counter = activity.findViewById<AppCompatTextView>(R.id.pagination)
        // Three pages: the main image, then the two images of the list.
        assertEquals(3, pager.adapter!!.count)
        assertEquals("1 / 3", counter.text.toString())

        // Index 2 is the third photo, b.png, so the counter reads 3 / 3 once the looper has run
        // the page change.
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3 / 3", counter.text.toString())
        activity.findViewById<View>(R.id.header_share_btn).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps the share intent, whose subject is the address of the photo on the
        // shown page.
        assertEquals("https://img.example/lg/b.png", shared.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
