// The phone's stand-in: the host's part of running the app under Robolectric. It creates the
// manifest's content provider (Robolectric does not), starts the news-API stand-in and points the
// app at it, lets the main looper run while the app's network calls come back, and reads the
// screen (visible texts, a PNG of it).
package com.calrodex.partizan.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

object Phone {

    /** Call before the app's screens are started. */
    fun setUp() {
        // On a phone the VM is Dalvik, so Retrofit hands its answers to the main thread; here the
        // JVM is HotSpot, so Retrofit is made to see the phone's VM while it picks its platform.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, Phone::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
        NewsApiStandIn.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.calrodex.partizan.com.squareup.picasso")
    }

    /** Runs the main looper until the condition holds (or the time is up); returns the condition. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    /** The texts of the text views that are shown, in screen order. */
    fun visibleTexts(view: View): List<String> {
        val texts = ArrayList<String>()
        if (!view.isShown) return texts
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts.addAll(visibleTexts(view.getChildAt(i)))
        return texts
    }

    fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
