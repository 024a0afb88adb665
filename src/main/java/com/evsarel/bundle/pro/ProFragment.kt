/*
 * Shows the pro screen and sends back presses to the dashboard while its view exists.
 */
package com.evsarel.bundle.pro

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import app.common.core.base.BaseFragment
import app.utils.FileHelper
import com.evsarel.bundle.R

class ProFragment : BaseFragment(R.layout.fragment_pro) {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The callback is bound to viewLifecycleOwner, so it is removed with the view, and while it is
     * active back navigates to the dashboard instead of the default back behaviour.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Handle the back button event
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // Custom back button action
            FileHelper.navigate(this@ProFragment, R.id.action_proFragment_to_dashBoardFragment2)
        }
    }
}
