/*
 * Binds the APKS variant of the inherited XAPK installer screen to its own error and dashboard
 * actions and label. Unlike the APKM variant, it also overrides showSelectedFile to return true.
 */
package com.evsarel.bundle.apks

import com.evsarel.bundle.R
import com.evsarel.bundle.xapk.XapkInstallerFragment

class ApksInstallerFragment: XapkInstallerFragment() {
    override fun getErrorNavigationId(): Int = R.id.action_apksInstallerFragment_to_errorResolutionFragment
    override fun getDashboardNavigationId(): Int = R.id.action_apksInstallerFragment_to_dashBoardFragment2
    override fun getFileTypeLabel(): String = getString(R.string.label_apks)
    override fun showSelectedFile(): Boolean = true
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
