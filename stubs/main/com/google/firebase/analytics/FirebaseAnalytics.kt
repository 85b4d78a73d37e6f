// Stand-in for Firebase Analytics, which no registry here serves.
// Only the members that the app calls; nothing leaves the device. Logged event names are kept in
// memory so that a run can see what the app reported.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events = ArrayList<String>()

    /**
     * Records the name only; params are dropped.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
