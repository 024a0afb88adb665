package f.a.a

import app.installer.ActiveInstaller
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Tells the current screen whether the rewarded ad loaded.
 */
class AppAdCallback : RewardedAdLoadCallback() {
    override fun onRewardedAdLoaded() {
        ActiveInstaller.uiListener?.onAdLoaded()
    }

    override fun onRewardedAdFailedToLoad(errorCode: Int) {
        ActiveInstaller.uiListener?.onAdFailed()
    }
}
