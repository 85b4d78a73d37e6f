// Stand-in for Firebase Crashlytics, which no registry here serves: only the members that the app
// calls. Nothing is sent; recorded exceptions are kept in memory.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val recorded = ArrayList<Throwable>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}
    fun setUserId(id: String) {}
    fun setCustomKey(key: String, value: Any) {}
    fun log(message: String) {}
    fun recordException(throwable: Throwable) { recorded.add(throwable) }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
