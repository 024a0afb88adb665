/*
 * Supplies the bundle extension, header strings and follow-up navigation action that
 * BaseScanFragment needs to scan for and list bundle files.
 */
package com.evsarel.bundle.aab

import androidx.annotation.IdRes

import app.fileselect.BaseScanFragment

import com.evsarel.bundle.R

class AabScanFragment : BaseScanFragment() {

    /**
     * The extension string resource is returned as the scan path.
     */
    override fun getScanPath(): String {
        return getString(R.string.extension_aab)
    }

    override fun getHeaderText(): String {
        return getString(R.string.scanning_text_aab)
    }

    override fun getResultsHeader(): String {
        return getString(R.string.search_finish_text_aab)
    }

    @IdRes
    override fun getNavigationId(): Int {
        return R.id.action_aabScanFragment_to_selectAabFileFragment
    }

}
