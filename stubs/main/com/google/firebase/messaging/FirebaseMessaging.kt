// Stand-in for Firebase Cloud Messaging, which no registry here serves: only the members that the
// app calls. There is no messaging server: the token is this install's own random id and topic
// subscriptions are kept locally. Tasks come from the served play-services-tasks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val topics = LinkedHashSet<String>()
    /**
     * A new id each process start, unlike the real token, which persists across launches.
     */
    private val localToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(localToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** A push message: its sender and data payload. */
class RemoteMessage(val from: String?, val data: Map<String, String>)

/**
 * The messaging host's part: a message delivered to this service (the extras of the intent that
 * starts it) is handed to onMessageReceived, as the host hands a push message to the app.
 */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val data = HashMap<String, String>()
            for (key in extras.keySet()) {
                if (key != "from") extras.getString(key)?.let { data[key] = it }
            }
            onMessageReceived(RemoteMessage(extras.getString("from"), data))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
