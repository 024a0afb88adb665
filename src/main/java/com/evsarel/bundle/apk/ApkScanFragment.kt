package com.evsarel.bundle.apk

import android.content.pm.PackageManager
import app.fileselect.BaseScanFragment
import com.evsarel.bundle.R
import com.evsarel.bundle.model.FileItem

class ApkScanFragment : BaseScanFragment() {
    override fun hasThumbnails() = true
    override fun getScanPath(): String = this.getString(R.string.extension_apk)
    override fun getHeaderText(): String = this.getString(R.string.scanning_text_apk)
    override fun getResultsHeader(): String = this.getString(R.string.search_finish_text_apk)

    override fun getNavigationId() = R.id.action_apkScanFragment_to_selectApkFileFragment
    override fun onDestroyView() = super.onDestroyView()

    /**
     * Lazy, so it is read once; it stays null if first used while detached.
     */
    private val packageManager by lazy { activity?.packageManager }

    // Keeps only archives whose metadata says no split APKs are required
    override fun processResults(items: List<FileItem>): List<FileItem> =
        items.filter { item ->
            val packageInfo = packageManager?.getPackageArchiveInfo(item.path, PackageManager.GET_META_DATA)
            // A null archive or applicationInfo fails the == false test, so unreadable archives are
            // dropped too. If there is no activity, every item is dropped.
            packageInfo?.applicationInfo?.run { metaData ?: android.os.Bundle.EMPTY }?.getBoolean(
                "com.android.vending.splits.required",
                false
            ) == false
        }
}
