// Stand-in for Firebase Crashlytics, which no registry here serves: only the members that the app
// calls. Nothing is sent.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}
    fun setUserId(id: String) {}
    fun setCustomKey(key: String, value: Any) {}
    fun log(message: String) {}
    fun recordException(throwable: Throwable) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
