/*
 * Robolectric tests of NewsActivity's comments section. They cover listing, one-time liking,
 * posting into my comments, the form checks, a failed send, flag and delete, and hiding the
 * section when comments are disabled. Each test clears the NewsApiStandIn request log and applies
 * its settings. open() starts the activity for an id, waits for the first rows and lays out the
 * list, so that row() can reach bound views.
 */
package com.calrodex.partizan

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calrodex.partizan.activities.NewsActivity
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.host.NewsApiStandIn
import com.calrodex.partizan.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        Phone.setUp()
        // Clearing the log makes each test's request counts start from zero.
        NewsApiStandIn.requests.clear()
        app.setApiSettings(settings(NewsApiStandIn.settings.toString()))
    }

    private fun open(newsId: Long, scroll: Boolean = false): Pair<NewsActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(NewsActivity::class.java, Intent(app, NewsActivity::class.java)
            .putExtra("news_id", newsId).putExtra("scroll_to_comment", scroll)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.news_all_comments_recycler_view)
        // Waits until the first comment load has filled the adapter.
        Phone.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Without a measured and laid-out list, findViewHolderForAdapterPosition returns null, and
        // row() would throw.
        list.measure(0, 0); list.layout(0, 0, 480, 3000)
        return activity to list
    }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * Counts the POSTs to the rating path for one action, such as "like" or "flag".
     */
    private fun rates(action: String) = NewsApiStandIn.requests.count { it == "POST /via/api/v5/comment/$action" }

    @Test
    fun commentsAreListedRatedOnceAndWrittenIntoMyComments() {
        val (activity, list) = open(3)
        assertEquals("Arena je gorela!", row(list, 0).findViewById<AppCompatTextView>(R.id.comment_text).text.toString())
        val like = row(list, 0).findViewById<AppCompatTextView>(R.id.comment_like)
        val likes = like.text.toString().toInt()
        like.performClick()
        Phone.waitUntil { rates("like") == 1 }
        like.performClick()
        // The condition never holds, so this simply waits one second. That gives a second like
        // request time to arrive if one were sent.
        Phone.waitUntil(1) { false }
        assertEquals("a rated comment is sent once", 1, rates("like"))
        // The count shown is one above the starting value, not two.
        assertEquals((likes + 1).toString(), like.text.toString())
        assertTrue(SettingsManager.getLikedComments(app).contains("3"))

        activity.findViewById<AppCompatEditText>(R.id.news_add_comment_username).setText("Ana")
        activity.findViewById<AppCompatEditText>(R.id.news_add_comment_message).setText("Bravo momci!")
        activity.findViewById<View>(R.id.news_add_comment_send_btn).performClick()
        assertTrue(Phone.waitUntil { list.adapter!!.itemCount == 2 })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.news_add_comment_success_txt).visibility)
        // A successful post stores news id 3 among my comments and keeps the entered name.
        assertTrue(SettingsManager.getMyComments(app).contains("3"))
        assertEquals("Ana", SettingsManager.getCommentsUsername(app))
        // The last posted body carries the news title as topic and the app's user id.
        val posted = NewsApiStandIn.comments.last()
        assertEquals("Evroliga: Partizan savladao Real u Areni", posted.get("topic").asString)
        assertEquals(Utils.getUserId(app), posted.get("userId").asString)

        // Reopened: the name is offered, the like shows, and one's own comment cannot be rated.
        val (again, list2) = open(3, scroll = true)
        assertEquals("Ana", again.findViewById<AppCompatEditText>(R.id.news_add_comment_username).text.toString())
        row(list2, 0).findViewById<View>(R.id.comment_like).performClick()
        Phone.waitUntil(1) { false }
        // The like stored by the first activity still holds, so the new activity sends no second
        // like.
        assertEquals(1, rates("like"))
        assertEquals(View.GONE, row(list2, 0).findViewById<View>(R.id.comment_flag).visibility)
    }

    @Test
    fun formChecksAndFailureSendNothingAndSayWhy() {
        val (activity, _) = open(1)
        val send = activity.findViewById<View>(R.id.news_add_comment_send_btn)
        // An empty name gets the name warning, and a 2-character message gets the length warning.
        // Neither reaches the comment endpoint.
        activity.findViewById<AppCompatEditText>(R.id.news_add_comment_username).setText("")
        send.performClick()
        assertEquals("Unesite ime", ShadowToast.getTextOfLatestToast())
        activity.findViewById<AppCompatEditText>(R.id.news_add_comment_username).setText("Ivan")
        activity.findViewById<AppCompatEditText>(R.id.news_add_comment_message).setText("ok")
        send.performClick()
        assertEquals("Komentar je prekratak", ShadowToast.getTextOfLatestToast())
        assertFalse(NewsApiStandIn.requests.any { it == "POST /via/api/v5/comment" })

        // While the API is unavailable the post fails. finally restores it for the other tests.
        NewsApiStandIn.available = false
        try {
            activity.findViewById<AppCompatEditText>(R.id.news_add_comment_message).setText("Svaka čast!")
            send.performClick()
            assertTrue(Phone.waitUntil { ShadowToast.getTextOfLatestToast() == "Slanje komentara nije uspelo" })
            // A failed post adds nothing to my comments.
            assertTrue(SettingsManager.getMyComments(app).isEmpty())
        } finally {
            NewsApiStandIn.available = true
        }
    }

    @Test
    fun flagAndDeleteReachTheApiAndCommentsOffHideTheSection() {
        val (activity, list) = open(1)
        val count = list.adapter!!.itemCount
        row(list, 0).findViewById<View>(R.id.comment_flag).performClick()
        assertTrue(Phone.waitUntil { rates("flag") == 1 })
        // The delete is called directly rather than through a click.
        activity.onCommentDelete(activity.comments[0])
        assertTrue(Phone.waitUntil { list.adapter!!.itemCount == count - 1 })
        // Deleting goes to the admin PUT path.
        assertTrue(NewsApiStandIn.requests.contains("PUT /via/api/admin/v1/comment"))

        app.setApiSettings(settings("""{"commentsEnabled":false}"""))
        // Adding news 2 to the loaded news lets the activity show it without a fetch, with
        // comments disabled in the settings.
        app.loadedNews.add(com.calrodex.partizan.models.News().apply { id = 2L; title = "Bez komentara" })
        val off = Robolectric.buildActivity(NewsActivity::class.java, Intent(app, NewsActivity::class.java).putExtra("news_id", 2L)).setup().get()
        assertEquals(View.GONE, off.findViewById<View>(R.id.news_comments_layout).visibility)
    }
}
