/*
 * Binds the APKM variant of the inherited XAPK installer screen to its own error and dashboard
 * navigation actions and to the APKM file-type label.
 */
package com.evsarel.bundle.apkm

import com.evsarel.bundle.R
import com.evsarel.bundle.xapk.XapkInstallerFragment

open class ApkmInstallerFragment: XapkInstallerFragment() {
    override fun getErrorNavigationId(): Int = R.id.action_apkmInstallerFragment_to_errorResolutionFragment
    override fun getDashboardNavigationId(): Int = R.id.action_apkmInstallerFragment_to_dashBoardFragment2
    override fun getFileTypeLabel(): String = getString(R.string.label_apkm)
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
