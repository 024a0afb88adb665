package com.evsarel.bundle.apk

import android.content.Intent
import android.net.Uri
import android.widget.TextSwitcher
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.fileselect.BaseInstallerFragment
import app.fileselect.InstallSessionCoroutine
import app.installer.ActiveInstaller
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.evsarel.bundle.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApkInstallerFragment : BaseInstallerFragment() {

    override val errorActionId get() = R.id.action_apkInstallerFragment_to_errorResolutionFragment

    override fun startInstall(path: String) {
        // requireView throws if called before the view exists or after it is destroyed.
        val textSwitcherInstallStatus = requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
        textSwitcherInstallStatus.setText(getString(R.string.label_installing))

        // Set Active Installer
        ActiveInstaller.installEvents = this

        // Start Installation on the IO dispatcher
        viewLifecycleOwner.lifecycleScope.launch {
            // InstallSessionCoroutine.install runs in the withContext block, so it runs on the IO
            // dispatcher; being launched in viewLifecycleOwner's scope, it is cancelled when this
            // fragment's view is destroyed.
            withContext(
                Dispatchers.IO) {
                InstallSessionCoroutine(this@ApkInstallerFragment, Uri.fromFile(File(path))).install()
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val itemCategory get() = getString(R.string.label_apk)

    override fun handleIntent(intent: Intent) {
        // Progress Indicator Configuration for Install Status Message - Indeterminate
        requireView().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate).isVisible =
            false
        // The indicator is hidden before switching to indeterminate mode and shown again
        // afterwards, so the mode never changes while it is visible.
        requireView().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate).isIndeterminate =
            true
        requireView().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate).isVisible =
            true
    }

}
