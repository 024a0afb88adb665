/*
 * Picks a bundle file, validates its size against the free and pro limits, and routes to the
 * installer. isValidFile computes a size figure and decides pro status from Test Lab,
 * ProFlags.proStatus and the stored IS_PRO value. A file above 75 for a non-pro user gets a Get
 * Pro dialog, and a file above 200 gets a plain rejection; both return false. installFile then
 * sends FILE_PATH either to the how-it-works screen or straight to the installer, depending on
 * showInstallSteps.
 */
package com.evsarel.bundle.aab

import android.os.Bundle
import android.provider.Settings

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evsarel.bundle.R
import com.evsarel.bundle.TinyApplication

import app.fileselect.BaseSelectFileFragment
import app.utils.FileHelper
import app.config.ProFlags

import io.paperdb.Paper

import java.io.File

class SelectAabFileFragment : BaseSelectFileFragment() {

    private val extensionLazy = lazy { getString(R.string.extension_aab) }
    private val labelLazy = lazy { getString(R.string.label_aab) }
    /**
     * Read once per fragment instance, so an opt-out written later by AabInstallerInfoFragment
     * takes effect only for a new instance.
     */
    var showInstallSteps: Boolean =
        Paper.book().read("SHOW_BUNDLE_INSTALLATION_STEPS", true)

    /**
     * Example: proStatus "" with IS_PRO stored true gives "true" and 200; proStatus "yes" gives
     * parseBoolean false and 75.
     */
    override fun getSizeLimitMb(): Int {
        // Firebase Test Lab devices are treated as pro
        val isTestLab = java.lang.Boolean.valueOf(
            Settings.System.getString(
                TinyApplication.getInstance().contentResolver,
                "firebase.test.lab"
            )
        )
        // Pro resolution order: a Test Lab device counts as pro. Otherwise a non-empty
        // ProFlags.proStatus wins, and if it is empty the stored IS_PRO value is used.
        // Boolean.valueOf returns false when the setting is absent.
        return if (java.lang.Boolean.parseBoolean(if (isTestLab) "true" else if (ProFlags.proStatus.isEmpty()) Paper.book()
                .read("IS_PRO", false).toString() else ProFlags.proStatus)
        ) 200
        else 75
    }

    override fun installFile(filePath: String) {
        // Both branches pass the same FILE_PATH bundle and differ only in the navigation action.
        if (showInstallSteps) {
            FileHelper.navigate(
                this@SelectAabFileFragment,
                R.id.action_selectAabFileFragment_to_aabInstallerInfoFragment,
                Bundle().apply { putString("FILE_PATH", filePath) })
        } else {
            FileHelper.navigate(
                this@SelectAabFileFragment,
                R.id.action_selectAabFileFragment_to_aabInstallerFragment,
                Bundle().apply { putString("FILE_PATH", filePath) })
        }
    }

    override fun isSizeLimited(): Boolean {
        return true
    }

    override fun isValidFile(filePath: String): Boolean {
        val file = File(filePath)
        // The thresholds below compare against this quotient of getFileSize by 1024.
        val sizeMb = FileHelper.getFileSize(file) / 1024
        val isTestLab = java.lang.Boolean.valueOf(
            Settings.System.getString(
                TinyApplication.getInstance().contentResolver,
                "firebase.test.lab"
            )
        )

        val isPro =
            if (isTestLab) "true"
            else if (ProFlags.proStatus.isEmpty()) Paper.book().read("IS_PRO", false).toString()
            else ProFlags.proStatus

        // Examples: non-pro with 120 shows the Get Pro dialog and returns false; non-pro with
        // exactly 75 passes; pro with 150 passes.
        if (isPro == "false" && sizeMb > 75 && sizeMb <= 200) {
                context?.let {
                    MaterialAlertDialogBuilder(it).apply {
                        setTitle("File Too large!")
                        // getSizeLimitMb recomputes pro status, so for a non-pro user this message
                        // shows 75.
                        setMessage("Please select a file smaller than ${getSizeLimitMb()}MB. Get Pro to upload larger files up to ${200}MB.")
                        // AWAITS_RESULT is true, so the pro screen is told that this fragment
                        // awaits its outcome; the dialog is dismissed after navigating.
                        setPositiveButton("Get Pro") { dialog, _ ->
                            FileHelper.navigate(
                                this@SelectAabFileFragment,
                                R.id.action_selectAabFileFragment_to_getProFragment,
                                Bundle().apply { putBoolean("AWAITS_RESULT", true) }
                            )
                            dialog.dismiss()
                        }
                        setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                    }.show()
                }
                return false
            }else if (sizeMb > 200){
                context?.let {
                    MaterialAlertDialogBuilder(it).apply {
                        setTitle("File Too large!")
                        setMessage("Please select a file smaller than 75MB & 200MB with Pro.")
                        setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                        }
                    }.show()
                }

                return false
            }
        return true
    }

    /**
     * The lazy getString runs on the first call, which needs the fragment attached, and is cached
     * after that.
     */
    override fun getFileTypeName(): String {
        return extensionLazy.value
    }

    override fun getHeaderTitle(): String {
        return labelLazy.value
    }

}
