/*
 * Sends push messages to FBMessagingService as plain intents and reads the notifications
 * Robolectric records. push() puts a topic, a single_news JSON object and an optional
 * notification_type into the intent and runs one start command on a newly built service. The tests
 * check that a message is archived and notified once, that another region or type is dropped, and
 * how the notification setting and the last-active time decide whether to notify.
 */
package com.calrodex.partizan

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.calrodex.partizan.activities.NewsActivity
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.host.Phone
import com.calrodex.partizan.services.FBMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun push(id: Long, region: String = "rs", type: String? = null) {
        val intent = Intent(app, FBMessagingService::class.java)
            .putExtra("from", "/topics/partizan")
            .putExtra("single_news", """{"id":$id,"title":"Vest $id","source":"sportklub","region":"$region","date":1700000000000}""")
        if (type != null) intent.putExtra("notification_type", type)
        Robolectric.buildService(FBMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Before
    fun setUp() = Phone.setUp()

    @Test
    fun singleNewsIsArchivedAndNotifiedAndItsTapOpensTheNews() {
        push(77)
        assertEquals(1, notifications.size)
        val notification = notifications[0]
        // android.text is the notification's main text, which must carry the news title.
        assertEquals("Vest 77", notification.extras.getString("android.text"))
        assertTrue(SettingsManager.getMyArchive(app).contains("77"))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NewsActivity::class.java.name, tap.component!!.className)
        assertEquals(77L, tap.extras!!.get("news_id"))

        push(77)
        assertEquals("already read: no second notification", 1, notifications.size)
    }

    @Test
    fun otherRegionOrTypeIsIgnored() {
        push(78, region = "hr")
        push(79, type = "com.example.other")
        assertEquals(0, notifications.size)
        assertTrue(SettingsManager.getMyArchive(app).isEmpty())
    }

    @Test
    fun notificationsOffShowOnlyAfterTenDaysInactive() {
        SettingsManager.setShowNotifications(app, false)
        SettingsManager.setLastActive(app)
        push(80)
        assertEquals(0, notifications.size)

        // The last-active time is written straight to the app's preference file as 11 days back,
        // past the ten allowed, so the next push is notified and the time is stamped anew, within
        // the last minute.
        app.getSharedPreferences("com.calrodex.partizan", Context.MODE_PRIVATE).edit()
            .putLong("last_active", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11)).commit()
        push(81)
        assertEquals(1, notifications.size)
        assertTrue(SettingsManager.getLastActive(app) > System.currentTimeMillis() - 60_000)
    }
}
