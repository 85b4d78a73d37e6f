package com.calrodex.partizan.helpers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

object DeviceInfo {

    /**
     * True when the connectivity service reports a connected active network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing service gives null and so no network.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * The width of the activity's display in dp, e.g. 1080 px at density 2.625 gives 411.
     */
    fun getDisplayWidth(activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        // toInt() truncates: 1080 / 2.625 is 411.43, giving 411.
        return (metrics.widthPixels / metrics.density).toInt()
    }
}
