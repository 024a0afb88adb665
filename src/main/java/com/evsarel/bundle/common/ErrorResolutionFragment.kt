/*
 * Shows an install failure in one of two ways. Normally it is a plain message with a close button.
 * When the arguments ask for uninstallation, it becomes a prompt that launches the system
 * uninstaller for the given package and goes back up the navigation stack once that reports
 * success.
 */
package com.evsarel.bundle.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.utils.FileHelper
import com.evsarel.bundle.R

class ErrorResolutionFragment : Fragment(R.layout.fragment_uninstall_detail) {

    private var packageName: String? = null
    private var requiresUninstall: Boolean = false
    lateinit var errorMessage: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.let {
            it.getString("FILE_PATH")
            packageName = it.getString("PACKAGE_NAME")
            requiresUninstall = it.getBoolean("REQUIRES_UNINSTALLATION")
            errorMessage = it.getString("ERROR_MESSAGE") ?: getString(R.string.lbl_something_went_wrong)
            requireView().findViewById<Button>(R.id.unInstallButton).visibility =
                if (requiresUninstall) View.VISIBLE else View.GONE
            // Back presses are swallowed while this screen is shown
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {

            }
        }
        // The cancel button always leads to the dashboard; only its label changes between the two
        // modes.
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            FileHelper.navigate(this, R.id.action_errorResolutionFragment_to_dashBoardFragment2)
        }
        if (requiresUninstall) {
            requireView().findViewById<TextView>(R.id.messageTextView).text =
                getString(R.string.lbl_uninstall_the_current_app)
        } else {
            requireView().findViewById<Button>(R.id.cancelButton).text =
                requireContext().resources.getText(R.string.lbl_close)
            requireView().findViewById<TextView>(R.id.messageTextView).text =
                errorMessage
        }
        // Set in both modes, but in message mode the button is GONE, so this listener cannot be
        // reached.
        requireView().findViewById<Button>(R.id.unInstallButton).setOnClickListener {
            Intent(Intent.ACTION_DELETE).apply {
                data = Uri.parse("package:$packageName")
                // Asks the uninstaller to return a result code, which onActivityResult then
                // checks.
                putExtra(Intent.EXTRA_RETURN_RESULT, true)
                startActivityForResult(this, 1)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked; a cancelled or failed uninstall leaves the user on this
        // screen.
        if (resultCode == Activity.RESULT_OK) {
            // The flag is written onto the host activity's own intent, where code holding that
            // activity can read it after this screen closes.
            activity?.intent?.apply {
                putExtra("PACKAGE_UNINSTALL_SUCCESS", true)
            }
            findNavController().navigateUp()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
