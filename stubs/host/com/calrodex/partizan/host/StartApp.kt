// The start command's host (run with `mvn -q test -Dtest=StartApp`): the phone stand-in opens the
// app as its launcher does, from the App through SplashActivity (its one second passed) to
// MainActivity, waits for the latest news, prints the screen's visible texts and writes a PNG.
package com.calrodex.partizan.host

import android.content.Intent
import android.os.Looper
import com.calrodex.partizan.activities.MainActivity
import com.calrodex.partizan.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Phone.setUp()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next: Intent = shadowOf(splash).nextStartedActivity
        check(next.component?.className == MainActivity::class.java.name) { "the splash did not open MainActivity" }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val screen = main.window.decorView
        Phone.waitUntil { Phone.visibleTexts(screen).size > 12 }
        Phone.waitUntil(2) { false }
        println("== Visible texts of ${main.javaClass.simpleName}:")
        Phone.visibleTexts(screen).forEach { println(it) }
        val png = File(System.getProperty("partizan.screenshot") ?: "target/screen.png")
        Phone.screenshot(screen, png)
        println("== Screenshot: ${png.absolutePath}")
    }
}
