package com.evsarel.bundle.xapk

import app.fileselect.BaseScanFragment
import com.evsarel.bundle.R

/**
 * Supplies XAPK-specific strings and the results navigation action to the shared scan screen.
 */
class XapkScanFragment : BaseScanFragment() {
    override fun getHeaderText(): String = getString(R.string.scanning_text_xapk)
    override fun getScanPath(): String = getString(R.string.extension_xapk)
    override fun getResultsHeader(): String = getString(R.string.search_finish_text_xapk)
    override fun getNavigationId(): Int = R.id.action_xapkScanFragment_to_selectXapkFileFragment
}
