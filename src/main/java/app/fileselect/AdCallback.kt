package app.fileselect

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.evsarel.bundle.TinyApplication
import com.google.android.gms.ads.AdListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Only onAdClosed and onAdOpened act; the other overrides are left empty on purpose.
 */
class AdCallback(private val fragment: BaseInstallerFragment) : AdListener() {

    override fun onAdClicked() {
    }

    override fun onAdClosed() {
        // Finish the install flow that was held back while the ad was showing
        if (fragment.pendingInstall) {
            fragment.showInstallSuccess(fragment.installingPackageId)
            // Cleared so a second call cannot show the success screen again.
            fragment.pendingInstall = false
        }
    }

    override fun onAdFailedToLoad(errorCode: Int) {
    }

    override fun onAdImpression() {
    }

    override fun onAdLoaded() {
    }


    override fun onAdOpened() {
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
