/*
 * Shows a how-it-works screen before a bundle install. It keeps the FILE_PATH argument and
 * forwards it unchanged to the installer. If the checkbox is ticked, it first stores
 * SHOW_BUNDLE_INSTALLATION_STEPS as false, and SelectAabFileFragment reads that value.
 */
package com.evsarel.bundle.aab

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextSwitcher

import androidx.fragment.app.Fragment

import com.evsarel.bundle.R

import app.utils.FileHelper

import io.paperdb.Paper

class AabInstallerInfoFragment : Fragment(R.layout.fragment_how) {

    private var filePath: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText("How it works?")

        // A missing argument leaves filePath as "", and that empty value is still forwarded.
        val path = arguments?.getString("FILE_PATH", null)
        if (path != null) {
            filePath = path
        }

        requireView().findViewById<Button>(R.id.installButton).setOnClickListener {
            val checkbox = requireView().findViewById<CheckBox>(R.id.checkbox)
            // Only the false value is ever written, so this screen has no way to turn the steps
            // back on.
            if (checkbox.isChecked && isAdded) {
                Paper.book().write("SHOW_BUNDLE_INSTALLATION_STEPS", false)
            }
            FileHelper.navigate(
                this@AabInstallerInfoFragment,
                R.id.action_aabInstallerInfoFragment_to_aabInstallerFragment,
                Bundle().apply { putString("FILE_PATH", filePath) }
            )
        }

    }

}
