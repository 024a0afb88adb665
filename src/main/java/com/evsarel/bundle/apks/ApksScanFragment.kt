/*
 * Configures the inherited scan screen for APKS files: the header text, the extension string
 * returned as the scan path, the results header and the action to APKS file selection.
 */
package com.evsarel.bundle.apks

import app.fileselect.BaseScanFragment
import com.evsarel.bundle.R

class ApksScanFragment : BaseScanFragment() {
    override fun getHeaderText(): String = getString(R.string.scanning_text_apks)
    override fun getScanPath(): String = getString(R.string.extension_apks)
    override fun getResultsHeader(): String = getString(R.string.search_finish_text_apks)
    override fun getNavigationId(): Int = R.id.action_apksScanFragment_to_selectApksFileFragment
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
