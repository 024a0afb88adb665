/*
 * A file-selection screen for xapk files. The base class asks it for a type name and a header
 * title, which are read lazily from string resources. It passes the chosen path under FILE_PATH to
 * the xapk installer screen.
 */
package com.evsarel.bundle.xapk

import android.os.Bundle
import app.fileselect.BaseSelectFileFragment
import app.utils.FileHelper
import com.evsarel.bundle.R

class SelectXapkFileFragment : BaseSelectFileFragment() {

    /**
     * Lazy, so getString runs only on first use, once the fragment is attached.
     */
    private val xapkLabel by lazy {
        getString(R.string.label_xapk)
    }
    private val xapkExtension by lazy {
        getString(R.string.extension_xapk)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun installFile(filePath: String) {
        val bundle = Bundle().apply {
            putString("FILE_PATH", filePath)
        }
        FileHelper.navigate(this, R.id.action_selectXapkFileFragment_to_xapkInstallerFragment, bundle)
    }

    override fun getFileTypeName(): String {
        return xapkExtension
    }

    override fun getHeaderTitle(): String {
        return xapkLabel
    }
}
