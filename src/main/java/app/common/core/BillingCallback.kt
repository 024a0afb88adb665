/*
 * Receives billing outcomes: purchase and restore tokens, readiness, and error messages.
 */
package app.common.core

interface BillingCallback {
    fun onPurchased(token: String)
    fun onPurchaseRestored(token: String)
    fun onBillingReady()
    fun onError(message: String)
}
