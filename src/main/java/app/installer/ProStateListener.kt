/*
 * Two argument-free notifications: pro activation and billing readiness.
 */
package app.installer

interface ProStateListener {
    fun onProActivated()
    fun onBillingReady()
}
