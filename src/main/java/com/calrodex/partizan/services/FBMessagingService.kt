/*
 * Turns Firebase data messages into news notifications. onMessageReceived reads the "single_news"
 * JSON with Gson, using ServiceGenerator's Date adapter. It drops the item unless region, type,
 * archive and activity checks all pass, and then calls showNotification. showNotification posts a
 * notification on the default channel with the bundled sound, and tapping it opens NewsActivity
 * with the news id. The id is archived before the show or skip decision, so a later duplicate is
 * dropped even when the first copy was not shown.
 */
package com.calrodex.partizan.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calrodex.partizan.App
import com.calrodex.partizan.R
import com.calrodex.partizan.activities.MainActivity
import com.calrodex.partizan.activities.NewsActivity
import com.calrodex.partizan.helpers.CONST
import com.calrodex.partizan.helpers.SettingsManager
import com.calrodex.partizan.helpers.Utils
import com.calrodex.partizan.models.News
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

class FBMessagingService : FirebaseMessagingService() {

    companion object {
        var TAG: String = FBMessagingService::class.java.simpleName
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param news the News object to be shown
     */
    fun showNotification(news: News) {
        Utils.log(TAG, news.title)

        val mainIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val newsIntent = Intent(this, NewsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(CONST.NEWS_ID, news.id)

        val random = Random()
        // The request code is random in 0 to 999, so PendingIntents for different news items are
        // unlikely to match. Without it, Android would hand back an earlier PendingIntent with
        // that item's old NEWS_ID extra, because extras are not compared when matching.
        val randomInt = random.nextInt(1000)

        // Only API 31 and above, which is above R, gets FLAG_IMMUTABLE, since from Android 12
        // mutability must be declared. Older versions get FLAG_ONE_SHOT, so the intent can fire
        // only once.
        val pendingFlags: Int = when {
            Build.VERSION.SDK_INT > Build.VERSION_CODES.R -> {
                PendingIntent.FLAG_IMMUTABLE
            }
            else -> {
                PendingIntent.FLAG_ONE_SHOT
            }
        }

        val newsPendingIntent = PendingIntent.getActivity(this, randomInt /* Request code */, newsIntent, pendingFlags)

        val resSoundUri = String.format("%s://%s/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, packageName, R.raw.notification_sound_ch3)
        val defaultSoundUri = Uri.parse(resSoundUri)

        // The builder and the channel use the same id, so the notification goes to the channel
        // that carries the custom sound.
        val channelId = getString(R.string.default_notification_channel_id)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notifications_icon)
            .setColor(ContextCompat.getColor(this, R.color.main_color))
            .setContentTitle((this.application as App).getDisplaySource(news.source))
            .setContentText(news.title)
            .setStyle(NotificationCompat.BigTextStyle())
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(newsPendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its sound or importance.
            // A different sound would need a new channel id.
            val channel = NotificationChannel(channelId,
                "Crno-beli Info",
                NotificationManager.IMPORTANCE_DEFAULT)
            // From Android O the channel's sound is the one played, and the builder's setSound
            // only matters on older versions.
            channel.setSound(defaultSoundUri,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build())
            notificationManager.createNotificationChannel(channel)
        }

        try {
            // The news id becomes the notification id, so a second notification for the same id
            // replaces the first. A failure in the conversion or in posting is recorded to
            // Crashlytics and the notification is skipped.
            notificationManager.notify(news.id!!.toInt(), notificationBuilder.build())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Utils.log(TAG, "onMessageReceived from: " + remoteMessage.from)

        Utils.log(TAG, "Message data payload: " + remoteMessage.data)

        val single = remoteMessage.data["single_news"]
        var notificationType = remoteMessage.data["notification_type"]

        // A message with no notification_type is treated as the app's own type, so it passes the
        // type check below.
        if (notificationType == null)
            notificationType = "com.example.newsapp"

        Utils.log(TAG, "singleNews $single")
        Utils.log(TAG, "notificationType $notificationType")

        // A message with no single_news payload is ignored without logging.
        if (single != null) {
            val gson = GsonBuilder()
                .registerTypeAdapter(Date::class.java, ServiceGenerator.JsonDateTypeAdapter())
                .create()

            val news = gson.fromJson(single, News::class.java)
            if (news != null) {
                if ("rs" != news.region) {
                    Utils.log(TAG, "not my region")
                    return
                }
                if ("com.example.newsapp" != notificationType) {
                    Utils.log(TAG, "not my type")
                    return
                }

                // A false result from addArchive means the id was already stored, so each news id
                // notifies at most once here.
                if (!SettingsManager.addArchive(this, news.id!!)) {
                    Utils.log(TAG, "already read")
                    return
                }

                // With notifications enabled in settings, every item that got past the filters is
                // shown straight away.
                if (SettingsManager.shouldShowNotifications(this)) {
                    showNotification(news)
                    return
                }

                val lastActive = SettingsManager.getLastActive(this)

                // With notifications off, an item is still shown after 10 days without activity.
                // For example, if lastActive is day 0, a message on day 11 is shown and resets
                // lastActive, so messages up to day 21 stay silent.
                if (System.currentTimeMillis() > (lastActive + TimeUnit.DAYS.toMillis(10))) {
                    SettingsManager.setLastActive(this)
                    showNotification(news)
                    return
                }

                Utils.log(TAG, "i am active")
            }
        }
    }

    override fun onNewToken(token: String) {
        // The refreshed token is only logged and is not stored or sent anywhere.
        Utils.log(TAG, "Refreshed token: $token")
    }
}
