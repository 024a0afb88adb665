/*
 * Follows a cold start. Launching SplashActivity with the launcher intent should, after a second
 * of looper clock, start MainActivity and finish with no purchase stored. MainActivity built from
 * that intent should show the AAB dashboard with its four option rows' titles.
 */
package com.evsarel.bundle

import android.content.Intent
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensSplashThenDashboardUnpaid() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        // The splash waits on the looper clock, so one second is advanced before the next started
        // activity is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.get().isFinishing)
        assertFalse(Paper.book().read("IS_PRO", false))

        // Built from the intent the splash started, so MainActivity gets the same start it would
        // in the app.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val header = main.get().findViewById<View>(R.id.header).findViewById<TextSwitcher>(R.id.textSwitcher)
        // The header and rows use TextSwitchers, so their text is read from the shown child.
        assertEquals("AAB", (header.currentView as TextView).text.toString())
        val rows = listOf(R.id.optionOneLayout, R.id.optionTwoLayout, R.id.optionThreeLayout, R.id.optionFourLayout)
            .map { ((main.get().findViewById<View>(it).findViewById<TextSwitcher>(R.id.textSwitcher)).currentView as TextView).text.toString() }
        assertEquals(listOf("Scan AAB files", "Select AAB file", "Get Pro", "Settings"), rows)
    }
}
