/*
 * Shows the pro purchase screen and connects its buy button to a BillingClientLifecycle created
 * with the view lifecycle owner. On a purchase or a restore, the callback tells ActiveInstaller's
 * pro listener, then either goes back with a toast (when opened with AWAITS_RESULT set to true) or
 * navigates to the pro screen. The button gets a GoProClickListener only when an activity was
 * available, and that listener starts the billing flow from the lifecycle's first SKU details.
 */
package com.evsarel.bundle.pro

import android.os.Bundle
import android.view.View
import android.widget.TextSwitcher
import android.widget.Toast
import app.common.core.BillingCallback
import app.common.core.BillingClientLifecycle
import app.common.core.base.BaseFragment
import app.installer.ActiveInstaller
import app.utils.FileHelper
import com.android.billingclient.api.SkuDetails
import com.evsarel.bundle.MainActivity
import com.evsarel.bundle.R
import com.android.billingclient.api.BillingFlowParams
import kotlinx.android.synthetic.main.fragment_get_pro.*

class GetProFragment : BaseFragment(R.layout.fragment_get_pro) {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        header.findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(R.string.pro_get))
        // This is null when the fragment has no arguments, and the == true checks below treat null
        // the same as false.
        val awaitsResult = arguments?.getBoolean("AWAITS_RESULT", false)

        // The limit shown is always the fixed number 200, placed into the upload_limit format
        // string.
        uploadLimitFeatureTextView.text = String.format(getString(R.string.upload_limit), 200)

        (activity as? MainActivity)?.setBannerVisibility(true)

        // This is null when there is no activity, and then the buy button is left without a
        // listener.
        val billingClientLifecycle = activity?.let {
            BillingClientLifecycle(
                owner = viewLifecycleOwner,
                app = it, callback = object : BillingCallback {
                    override fun onPurchased(token: String) {
                        ActiveInstaller.proStateListener?.onProActivated()
                        if (awaitsResult == true) {
                            activity?.onBackPressed()
                            Toast.makeText(requireContext(), "Successful!", Toast.LENGTH_SHORT).show()
                        } else FileHelper.navigate(this@GetProFragment, R.id.action_getProFragment_to_proFragment)
                    }

                    override fun onPurchaseRestored(token: String) {
                        ActiveInstaller.proStateListener?.onProActivated()
                        if (awaitsResult == true) {
                            activity?.onBackPressed()
                            Toast.makeText(requireContext(), "Successful!", Toast.LENGTH_SHORT).show()
                        } else FileHelper.navigate(this@GetProFragment, R.id.action_getProFragment_to_proFragment)
                    }

                    override fun onBillingReady() {
                        ActiveInstaller.proStateListener?.onBillingReady()
                    }

                    // Errors are dropped here, including the ones GoProClickListener reports.
                    override fun onError(message: String) {

                    }
                }
            )
        }

        billingClientLifecycle?.let { goProButton.setOnClickListener(GoProClickListener(it)) }
    }


    class GoProClickListener(val pending: BillingClientLifecycle) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Launches the billing flow for the first available SKU; failures are reported to the callback
            try {
                val builder = BillingFlowParams.newBuilder()
                // first() throws when the list is empty, and the catch below turns that into an
                // onError call.
                val details = pending.skuDetailsList.first()
                val skuDetailsList = ArrayList<SkuDetails>()
                skuDetailsList.add(details)
                builder.setSkuDetails(skuDetailsList.first())
                val flowParams = builder.build()
                pending.billingClient.launchBillingFlow(pending.app, flowParams)
            } catch (e: Exception) {
                e.printStackTrace()
                pending.callback?.onError(e.localizedMessage ?: "Error")
            }
        }
    }

}
