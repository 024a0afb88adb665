/*
 * Receives whether a rewarded ad finished loading or failed to load.
 */
package f.a.a.n

interface AdUiListener {
    fun onAdLoaded()
    fun onAdFailed()
}
