package f.a.a

import android.app.Activity
import app.common.core.BillingCallback
import app.common.core.BillingClientLifecycle

/**
 * Asks billing whether the pro purchase is owned: owned gives onPro, none gives onNotPro, and an
 * unavailable or failing store gives onError.
 */
class ProChecker(activity: Activity, private val callback: ProCallback) : BillingCallback {

    private var owned = false
    val billing = BillingClientLifecycle(activity, this)

    override fun onPurchased(token: String) {
        owned = true
        callback.onPro(token)
    }

    override fun onPurchaseRestored(token: String) {
        owned = true
        callback.onPro(token)
    }

    override fun onBillingReady() {
        if (!owned) callback.onNotPro()
    }

    override fun onError(message: String) {
        callback.onError(message)
    }
}
