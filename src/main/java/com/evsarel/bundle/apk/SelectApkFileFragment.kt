/*
 * Lets the user pick a standalone APK through the base selection screen: a file counts as valid
 * only when its archive metadata does not require splits and a thumbnail can be read from it, the
 * chosen file's thumbnail is shown, and installing navigates to the installer screen with the path
 * in a bundle.
 */
package com.evsarel.bundle.apk

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import app.fileselect.BaseSelectFileFragment
import app.utils.FileHelper
import com.evsarel.bundle.R
import java.io.File

class SelectApkFileFragment : BaseSelectFileFragment() {

    private val titleText by lazy { getString(R.string.label_apk) }
    private val extensionText by lazy { getString(R.string.extension_apk) }

    override fun getMimeType() = "application/vnd.android.package-archive"
    override fun getFileTypeName() = extensionText
    override fun getHeaderTitle() = titleText

    override fun isValidFile(filePath: String): Boolean {
        // Exclude App Bundle Files
        val splitsRequired =
            (activity?.packageManager?.getPackageArchiveInfo(filePath, PackageManager.GET_META_DATA))
                ?.applicationInfo?.run { metaData ?: android.os.Bundle.EMPTY }?.getBoolean(
                    "com.android.vending.splits.required",
                    false
                )

        // Try getting the Thumbnail
        val thumbnail = FileHelper.getThumbnail(File(filePath), context?.packageManager!!)
        // An unreadable archive or missing applicationInfo leaves splitsRequired null, and null ==
        // false is false, so such files are rejected.
        return splitsRequired == false && thumbnail != null
    }

    override fun showSelectedFile() {
        super.showSelectedFile()
        val thumbnailImageView = requireView().findViewById<ImageView>(R.id.imageView)
        // With no selected file the thumbnail is null, so setImageBitmap clears the image view.
        val thumbnail = selectedFile?.let { FileHelper.getThumbnail(it, activity?.packageManager!!) }

        thumbnailImageView.setImageBitmap(thumbnail)
    }

    override fun installFile(filePath: String) {
        val bundle = Bundle()
        // The path travels to the installer screen under the "FILE_PATH" key.
        bundle.putString("FILE_PATH", filePath)
        FileHelper.navigate(this, R.id.action_selectApkFileFragment_to_apkInstallerFragment, bundle)
    }

    override fun onDestroyView() = super.onDestroyView()
}
