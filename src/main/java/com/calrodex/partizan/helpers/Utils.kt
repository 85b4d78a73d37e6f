/*
 * Combines independent helpers with a few cached singletons: a lazily created user id persisted
 * through SettingsManager, one shared Gson, a per-name Typeface cache and one date formatter. The
 * helpers cover keyboard control, unit conversion, relative-time labels, ad request building,
 * Picasso image loading, a blocking HTTP page fetch and recursive file deletion. Only getUserId
 * depends on an order, reading the stored id before generating a new one.
 */
package com.calrodex.partizan.helpers

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.calrodex.partizan.App
import com.calrodex.partizan.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

object Utils {

    /**
     * The cache is keyed by the TYPEFACE_* names and never cleared, so each font loads at most
     * once per process. An unknown name is cached as Typeface.DEFAULT.
     */
    private val typefaceCache = HashMap<String, Typeface>()
    private val gson = Gson()
    /**
     * An empty value means the id is not loaded yet, and getUserId checks this before touching
     * storage.
     */
    var userId = ""
    /**
     * The pattern prints day and month, a literal word, then 24-hour time with a literal suffix.
     * formatTime uses it for times more than 20 hours old.
     */
    private val dateFormat = SimpleDateFormat("dd.MM. 'u' HH:mm'h'", Locale.FRANCE)

    //image size types used by prepareImage
    const val IMAGE_LARGE = 1
    const val IMAGE_MEDIUM = 2
    const val IMAGE_SMALL = 3

    const val FONT_SIZE_DEFAULT = 1.0f
    const val FONT_SIZE_SMALL = 0.8f
    const val FONT_SIZE_LARGE = 1.2f
    const val FONT_SIZE_HUGE = 1.5f

    const val TYPEFACE_REGULAR = "typeface_regular"
    const val TYPEFACE_BOLD = "typeface_bold"

    fun log(tag: String, log: String) {
        // logging is disabled
    }

    /**
     * Resolves the id from memory, then from SettingsManager, and only if both are empty generates
     * one: a random UUID with the dashes stripped, cut to its first 9 hex characters, then saved.
     * If saving throws, the id stays set in memory but unsaved, and the error goes to Crashlytics.
     */
    fun getUserId(context: Context = App.get()): String {
        if (userId.isEmpty()) {
            userId = SettingsManager.getUserId(context)
            if (userId.isEmpty()) {
                try {
                    userId = UUID.randomUUID().toString().replace("-", "").substring(0, 9)
                    SettingsManager.setUserId(context, userId)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }
        return userId
    }

    fun clearParams(params: HashMap<String, String>) {
        // Iterates over a copy so that removing from params does not break the loop. Keys whose
        // value is null or empty are dropped.
        val paramsCopy = HashMap(params)
        for (key in paramsCopy.keys) {
            if (paramsCopy[key].isNullOrEmpty()) {
                params.remove(key)
            }
        }
    }

    fun closeSoftKeyboard(activity: Activity) {
        // When nothing has focus, it falls back to a new View that is not attached to any window.
        val view = activity.currentFocus ?: View(activity)
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. It stops at the
     * first failure and returns false, and entries already deleted stay gone. Null or a
     * nonexistent path also returns false.
     */
    fun deleteDirectory(path: File?): Boolean {
        if (path != null) {
            if (path.isDirectory) {
                val files = path.list()
                if (files != null) {
                    for (file in files) {
                        if (!deleteDirectory(File(path, file))) {
                            return false
                        }
                    }
                }
                return path.delete()
            } else if(path.isFile) {
                return path.delete()
            }
        }
        return false
    }

    fun dpToPx(context: Context, dps: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 10 dp at density 2.75
        // gives 27.5 + 0.5, which is 28 px.
        return (dps * scale + 0.5f).toInt()
    }

    /**
     * Picks a label by age: up to one hour shows minutes, up to 20 hours shows hours, and anything
     * older shows the absolute date.
     */
    fun formatTime(context: Context, time: Long): String {
        val inputDate = Date(time)
        val currentDate = Date()
        if ((currentDate.time - inputDate.time) <= (60 * 60 * 1000)) {
            val minutes = (currentDate.time - inputDate.time) / (60 * 1000)
            // Minutes are floored, so 90 seconds counts as 1 and shows the now label. A future
            // time gives a negative difference and also lands here.
            return if (minutes <= 1) {
                context.getString(R.string.label_time_now)
            } else {
                context.getString(R.string.label_time_min, minutes.toString())
            }
        } else if ((currentDate.time - inputDate.time) <= (20 * 60 * 60 * 1000)) {
            val hours = (currentDate.time - inputDate.time) / (60 * 60 * 1000)
            // Hours are floored: 1h 30m gives 1 and label_time_hour, 3h 59m gives 3 and
            // label_time_hours_2, and 7 hours uses label_time_hours_1.
            return if (hours == 1L) {
                context.getString(R.string.label_time_hour)
            } else if (hours in 5..20) {
                context.getString(R.string.label_time_hours_1, hours.toString())
            } else {
                context.getString(R.string.label_time_hours_2, hours.toString())
            }
        }
        return dateFormat.format(inputDate)
    }

    /**
     * Builds a new request on every access instead of reusing one.
     */
    val adRequest: AdRequest
        get() = AdRequest.Builder().build()

    fun getCollapsibleBottomAdRequest(): AdRequest {
        val extras = Bundle()
        // Passes the collapsible setting through the AdMob adapter extras, asking for a banner
        // that collapses toward the bottom.
        extras.putString("collapsible", "bottom")
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    val GSON: Gson
        get() = gson

    /**
     * Blocking network call, so on Android it must run off the main thread. Lines are joined with
     * single spaces, so line breaks are lost. Any failure, including a null or malformed link, is
     * reported and yields null.
     */
    fun getHtml(link: String?): String? {
        var urlConnection: HttpURLConnection? = null
        return try {
            //install a default cookie manager that accepts all cookies
            val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)
            // This replaces the process-wide default cookie handler on every call, which affects
            // every other HttpURLConnection in the app.
            CookieHandler.setDefault(cookieManager)
            val url = URL(link)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 4000
            urlConnection.readTimeout = 6000
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.88 Safari/537.36")
            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream, "UTF-8"))
            val stringBuilder = StringBuilder()
            reader.forEachLine {
                stringBuilder.append(it)
                stringBuilder.append(" ")
            }
            reader.close()
            stringBuilder.toString()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
            null
        } finally {
            urlConnection?.disconnect()
        }
    }

    /**
     * Synchronized so that concurrent callers do not race on the HashMap or load the same font
     * twice.
     */
    @Synchronized
    fun getTypeface(context: Context, type: String): Typeface {
        var typeface = typefaceCache[type]
        if (typeface == null) {
            typeface = when (type) {
                TYPEFACE_REGULAR -> ResourcesCompat.getFont(context, R.font.sofia_sans_semi_condensed_regular)
                TYPEFACE_BOLD -> ResourcesCompat.getFont(context, R.font.sofia_sans_semi_condensed_bold)
                else -> Typeface.DEFAULT
            }
            // getFont is nullable, so this assertion throws if the font resource cannot be loaded.
            typefaceCache[type] = typeface!!
        }
        return typeface
    }

    /**
     * Takes the text after the last slash of each URL and joins the pieces with commas, so
     * ["a/b/x1", "c/y2"] gives "x1,y2". An empty list gives an empty string, and a URL ending in a
     * slash adds an empty id.
     */
    fun getVideoIds(list: ArrayList<String>): String {
        val builder = StringBuilder()

        for (url in list) {
            val strings = url.split("/")
            builder.append(strings.last()).append(",")
        }

        val value = builder.toString()

        return if (value.endsWith(",")) {
            value.dropLast(1)
        } else {
            value
        }
    }

    fun hideKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun isDescendant(parent: ViewGroup, child: View?): Boolean {
        var result: View? = child
        // Walks up the parent chain. It returns true when child is parent itself, and false for
        // null or once a parent is not a View.
        while (result != null && result != parent)
            result = if (result.parent is View) result.parent as View else null
        return result == parent
    }

    fun isQuote(sentence: String): Boolean {
        // Checks only the first character, so leading whitespace makes the result false.
        return sentence.startsWith("-") || sentence.startsWith("\"") || sentence.startsWith("'")
    }

    fun loadImageResource(resource: Int, imageView: ImageView, callback: Callback?) {
        val requestCreator = Picasso.get().load(resource)
        if (callback != null) {
            requestCreator.into(imageView, callback)
        } else {
            requestCreator.into(imageView)
        }
    }

    fun loadImageUrl(imageUrl: String, imageView: ImageView, showLoading: Boolean, callback: Callback?) {
        // Cancels any pending request for this view first, so a reused view does not later receive
        // an older image.
        Picasso.get().cancelRequest(imageView)
        if (imageUrl.isBlank()) {
            val requestCreator = if (showLoading) {
                Picasso.get().load(R.drawable.placeholder)
            } else {
                Picasso.get().load(R.drawable.logo)
            }
            if (callback != null) {
                requestCreator.into(imageView, callback)
            } else {
                requestCreator.into(imageView)
            }
        } else {
            val requestCreator = Picasso.get().load(imageUrl)
                .error(R.drawable.placeholder)
                .resize(600, 0)
                .onlyScaleDown()
                .noFade();
            if (showLoading) {
                requestCreator.placeholder(R.drawable.placeholder_loading)
            }
            if (callback != null) {
                requestCreator.into(imageView, callback)
            } else {
                requestCreator.into(imageView)
            }
        }
    }

    fun prepareImage(image: String, type: Int): String {
        return when(type) {
            // Swaps the size segment of the path, so .../lg/a.jpg becomes .../sm/a.jpg. A path
            // without /lg/, or any other type, comes back unchanged.
            IMAGE_MEDIUM -> image.replace("/lg/","/sm/")
            IMAGE_SMALL -> image.replace("/lg/","/xs/")
            else -> image
        }
    }

    fun pxToSp(context: Context, px: Float): Int {
        // Divides by screen density and truncates: 30 px at density 2.0 gives 15.
        return (px / context.resources.displayMetrics.density).toInt()
    }

    fun showKeyboard(activity: Activity, view: View) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun spToPx(context: Context, sp: Float): Int {
        // The SP unit includes the user's font scale, and the result is truncated.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics).toInt()
    }

    /**
     * Unlike the Int overload, this truncates: 10f dp at density 2.75 gives 27, not 28.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    }

}
