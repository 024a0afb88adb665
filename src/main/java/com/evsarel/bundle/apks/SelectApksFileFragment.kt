/*
 * Gives the inherited file-selection screen its APKS title and extension. When a file is chosen,
 * it passes that file's path as a navigation argument to the APKS installer screen.
 */
package com.evsarel.bundle.apks

import android.os.Bundle
import app.fileselect.BaseSelectFileFragment
import app.utils.FileHelper
import com.evsarel.bundle.R

class SelectApksFileFragment : BaseSelectFileFragment() {
    /**
     * Lazy, so getString runs on first use after the fragment is attached, not at construction.
     */
    private val labelText: String by lazy { getString(R.string.label_apks) }
    private val extensionText: String by lazy { getString(R.string.extension_apks) }
    override fun getHeaderTitle(): String  = labelText
    override fun getFileTypeName(): String  = extensionText
    override fun installFile(filePath: String) {
        val args = Bundle()
        args.putString("FILE_PATH", filePath)
        FileHelper.navigate(this,
            R.id.action_selectApksFileFragment_to_apksInstallerFragment,
            args
        )
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
