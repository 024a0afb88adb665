package app.fileselect

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.evsarel.bundle.TinyApplication
import f.g.b.b.a.c
import f.g.b.b.a.l_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Only d and C act; the other overrides are left empty on purpose.
 */
class AdCallback(private val fragment: BaseInstallerFragment) : c() {

    override fun l() {
    }

    override fun d() {
        // Finish the install flow that was held back while the ad was showing
        if (fragment.pendingInstall) {
            fragment.showInstallSuccess(fragment.installingPackageId)
            // Cleared so a second call cannot show the success screen again.
            fragment.pendingInstall = false
        }
    }

    override fun r(adError: l_2) {
    }

    override fun v() {
    }

    override fun x() {
    }


    override fun C() {
        // Loads the next interstitial first; the impression event is logged on IO so this callback
        // returns at once.
        TinyApplication.loadInterstitialAd()
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            val analyticsBundle = Bundle()
            analyticsBundle.putString("item_id", "INTERSTITIAL_AD")
            analyticsBundle.putString("item_category", fragment.itemCategory)
            analyticsBundle.putString("success", "TRUE")
            fragment.mFirebaseAnalytics.logEvent("ad_impression", analyticsBundle)
        }
    }

}
