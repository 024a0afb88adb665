/*
 * Finds the launcher activity through the package manager instead of naming it and starts it with
 * the launch intent. The activity that the splash starts is then handed to a second controller for
 * MainActivity. Main-looper time is advanced by clock rather than by task count, so delayed
 * start-up work runs: two seconds for the splash, then launcher.seconds for MainActivity, three by
 * default. NATIVE graphics mode lets draw produce real pixels.
 */
package com.evsarel.bundle

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app in its host as the launcher does, lets it run its own start-up, prints the texts
 * shown and writes target/screen.png. Not part of `mvn test`: `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.evsarel.bundle")
        val launcher = RuntimeEnvironment.getApplication().packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        val splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java), launch).setup()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Fails fast when the splash has started nothing within its two seconds.
        val next = shadowOf(splash.get()).nextStartedActivity ?: error("the splash screen opened nothing")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // Passing -Dlauncher.seconds=N waits longer for slow start-up work; a value that is not a
        // number throws.
        ShadowLooper.idleMainLooper(System.getProperty("launcher.seconds", "3").toLong(), TimeUnit.SECONDS)
        val root = main.get().window.decorView
        println("Screen: ${main.get().javaClass.simpleName}")
        printTexts(root)
        // createBitmap rejects a zero width or height, so an unmeasured decor view still gives a
        // 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
