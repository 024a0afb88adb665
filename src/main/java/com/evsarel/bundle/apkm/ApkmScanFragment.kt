/*
 * Configures the inherited scan screen for APKM files: the header text, the extension string
 * returned as the scan path, the results header and the action to APKM file selection.
 */
package com.evsarel.bundle.apkm

import app.fileselect.BaseScanFragment
import com.evsarel.bundle.R

class ApkmScanFragment : BaseScanFragment() {
    override fun getHeaderText(): String = getString(R.string.scanning_text_apkm)
    override fun getScanPath(): String = getString(R.string.extension_apkm)
    override fun getResultsHeader(): String = getString(R.string.search_finish_text_apkm)
    override fun getNavigationId(): Int = R.id.action_apkmScanFragment_to_selectApkmFileFragment
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
