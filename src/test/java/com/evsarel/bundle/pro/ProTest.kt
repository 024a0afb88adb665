/*
 * Covers the Get Pro screen with the store unreachable. openGetPro starts MainActivity and taps
 * the dashboard's Get Pro row. The tests then stand in for the store, either through the click
 * listener's pending callback or with the billing library's purchase broadcast. A reported
 * purchase must store IS_PRO, move to the pro screen, and switch the dashboard row and the select
 * screen to their pro state.
 */
package com.evsarel.bundle.pro

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.config.ProFlags
import com.evsarel.bundle.MainActivity
import com.evsarel.bundle.R
import com.google.android.material.tabs.TabLayout
import io.paperdb.Paper
import org.junit.After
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
class ProTest {

    // ProFlags and Paper's cached book outlive the test in Robolectric's sandbox
    @After
    fun unpaid() {
        ProFlags.proStatus = ""
        Paper.book().delete("IS_PRO")
    }

    /** Starts the app and taps the dashboard's Get Pro row. */
    private fun openGetPro(): Pair<MainActivity, NavController> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Taken from the NavHostFragment, so the same controller follows all the navigations
        // below.
        val nav = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        main.findViewById<View>(R.id.optionThreeLayout).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return main to nav
    }

    @Test
    fun goProUnpaidThenReportedPurchaseMakesAppPro() {
        val (main, nav) = openGetPro()
        assertEquals(R.id.getProFragment, nav.currentDestination?.id)
        assertEquals("Upload files up to 200 MB", main.findViewById<TextView>(R.id.uploadLimitFeatureTextView).text.toString())

        // The store is unavailable, so there is no product: Go Pro fails into onError and the app stays unpaid
        val goPro = main.findViewById<View>(R.id.goProButton)
        goPro.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // With no product, the failed purchase keeps the screen open and stores nothing.
        assertEquals(R.id.getProFragment, nav.currentDestination?.id)
        assertFalse(Paper.book().read("IS_PRO", false))

        // The test plays the store: it reports a purchase to the screen's BillingCallback
        val listener = shadowOf(goPro).onClickListener as GetProFragment.GoProClickListener
        // pending is what the Go Pro click left behind; calling onPurchased on its callback does
        // what a completed purchase would.
        listener.pending.callback.onPurchased("token")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.proFragment, nav.currentDestination?.id)
        assertTrue(Paper.book().read("IS_PRO", false))

        // Back from the pro screen leads to the dashboard, whose Get Pro row is now labelled and
        // coloured as pro.
        main.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.dashBoardFragment2, nav.currentDestination?.id)
        val proRow = main.findViewById<View>(R.id.optionThreeLayout)
        assertEquals("Pro version", (proRow.findViewById<TextSwitcher>(R.id.textSwitcher).currentView as TextView).text.toString())
        assertEquals(main.getColor(R.color.goldTranslucent), (proRow.background as GradientDrawable).color?.defaultColor)

        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        main.findViewById<View>(R.id.optionTwoLayout).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.selectAabFileFragment, nav.currentDestination?.id)
        // The select screen now states the Pro size limit.
        assertEquals("Max file size: 200 MB", main.findViewById<TextView>(R.id.fileSizeTextView).text.toString())
    }

    @Test
    fun purchaseAfterGetProWasOpenedTwiceReachesOnlyTheLiveScreen() {
        val (main, nav) = openGetPro()
        // Leaves the first Get Pro screen and opens a second one; the broadcast below must lead
        // from the screen now shown to the pro screen.
        main.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        main.findViewById<View>(R.id.optionThreeLayout).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.getProFragment, nav.currentDestination?.id)

        // The store reports an acknowledged pro purchase as the billing library's broadcast
        val purchase = """{"productId":"pro_version","purchaseState":0,"purchaseToken":"token","acknowledged":true}"""
        // Sent the way the billing library receives purchase updates, with response code 0 and the
        // acknowledged purchase JSON above.
        main.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", ""))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(R.id.proFragment, nav.currentDestination?.id)
        main.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val proRow = main.findViewById<View>(R.id.optionThreeLayout)
        // The dashboard row turns gold after the broadcast purchase too.
        assertEquals(main.getColor(R.color.goldTranslucent), (proRow.background as GradientDrawable).color?.defaultColor)
    }
}
