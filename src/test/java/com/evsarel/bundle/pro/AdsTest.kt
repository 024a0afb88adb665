package com.evsarel.bundle.pro

import android.view.View
import com.evsarel.bundle.MainActivity
import com.evsarel.bundle.R
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Its own sandbox (no other test uses native graphics): a rewarded load that an earlier test in
// the same sandbox left pending holds the ads SDK's later loads, so they never time out.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun failedRewardedLoadHidesLogoAndBanner() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The Get Pro screen shows the logo and banner
        main.findViewById<View>(R.id.optionThreeLayout).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val logo = main.findViewById<View>(R.id.imageViewTopLogo)
        val banner = main.findViewById<View>(R.id.adView)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(logo.visibility, banner.visibility))

        // The rewarded ad load times out 60 s after the app started; the SDK may post the failure
        // from its worker a moment later. Both hide, and the pro check reruns, unpaid.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        repeat(50) { if (logo.visibility == View.VISIBLE) { Thread.sleep(100); ShadowLooper.idleMainLooper() } }
        assertEquals(listOf(View.GONE, View.GONE), listOf(logo.visibility, banner.visibility))
        assertFalse(Paper.book().read("IS_PRO", false))
    }
}
