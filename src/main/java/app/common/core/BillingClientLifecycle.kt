/*
 * Wraps one billing client whose callbacks form a chain: connection setup, then a query of owned
 * in-app purchases, then a details query for the single pro product. Each step starts only after
 * the previous one answered OK. Purchase updates reach this same object as the client's listener.
 * Every outcome reaches the caller only through BillingCallback, and skuDetailsList is the only
 * state kept.
 */
package app.common.core

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * Connects to the store, reports owned pro purchases, fetches the pro product's details and
 * reports new purchases once they are acknowledged. The connection ends when its owner (the
 * activity unless another is given) is destroyed, so a purchase reaches only live screens.
 */
class BillingClientLifecycle(val app: Activity, val callback: BillingCallback, owner: LifecycleOwner = app as LifecycleOwner) :
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Stays empty until the details query succeeds, so read it only after onBillingReady.
     */
    var skuDetailsList: List<SkuDetails> = listOf()

    /**
     * Purchase updates from this client arrive at this object's onPurchasesUpdated.
     */
    val billingClient: BillingClient = BillingClient.newBuilder(app)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * Connects as soon as the object is built; the observer ends the connection at the owner's
     * ON_DESTROY, and nothing here reconnects afterwards.
     */
    init {
        billingClient.startConnection(this)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) billingClient.endConnection()
        })
    }

    /**
     * Any non-OK setup result stops the chain at onError, so neither restores nor onBillingReady
     * are reported.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            callback.onError(result.debugMessage)
            return
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { purchasesResult, purchases ->
            if (purchasesResult.responseCode != BillingClient.BillingResponseCode.OK) {
                callback.onError(purchasesResult.debugMessage)
                return@queryPurchasesAsync
            }
            // Restores are reported before the details query, so onPurchaseRestored can fire even
            // when that query later fails.
            purchases.filter { isOwnedPro(it) }.forEach { callback.onPurchaseRestored(it.purchaseToken) }
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(PRO_SKU))
                .setType(BillingClient.SkuType.INAPP)
                .build()
            // When details is null, orEmpty stores an empty list and onBillingReady still fires.
            billingClient.querySkuDetailsAsync(params) { detailsResult, details ->
                if (detailsResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    skuDetailsList = details.orEmpty()
                    callback.onBillingReady()
                } else {
                    callback.onError(detailsResult.debugMessage)
                }
            }
        }
    }

    /**
     * Nothing reconnects here; the caller learns of the disconnect only through onError.
     */
    override fun onBillingServiceDisconnected() {
        callback.onError("Billing service disconnected")
    }

    /**
     * Any non-OK result, including a user cancel, goes to onError with the library's debug
     * message.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            callback.onError(result.debugMessage)
            return
        }
        // isOwnedPro filters out pending purchases; acknowledged ones are reported at once, the
        // others only after a successful acknowledge.
        purchases.orEmpty().filter { isOwnedPro(it) }.forEach { purchase ->
            if (purchase.isAcknowledged) {
                callback.onPurchased(purchase.purchaseToken)
            } else {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // Asynchronous, so with several purchases the callbacks can arrive in any order.
                billingClient.acknowledgePurchase(params) { ackResult ->
                    if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        callback.onPurchased(purchase.purchaseToken)
                    } else {
                        callback.onError(ackResult.debugMessage)
                    }
                }
            }
        }
    }

    /**
     * A purchase counts only when it is in the PURCHASED state and lists the pro SKU among its
     * skus.
     */
    private fun isOwnedPro(purchase: Purchase) =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.contains(PRO_SKU)

    companion object {
        const val PRO_SKU = "pro_version"
    }
}
