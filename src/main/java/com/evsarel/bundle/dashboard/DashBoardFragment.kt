/*
 * Builds the home screen, where the user picks a package format tab and then scans storage,
 * selects a file, opens the pro or settings screens, or opens help. The tab position is mirrored
 * into TinyApplication.sessionCount, so the last chosen tab is reselected when the view is
 * rebuilt, and selectedTab decides where the scan and select options navigate. When the host
 * activity was opened with a file URI, onViewCreated picks the tab from the path. onStart then
 * turns that URI into a FileItem in navArgs through addFileItemToArgs and clicks the select
 * option, so the select screen opens with that file.
 */
package com.evsarel.bundle.dashboard

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.FragmentNavigatorExtras
import com.evsarel.bundle.MainActivity
import com.evsarel.bundle.R
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.model.FileItem
import com.evsarel.bundle.model.TabInfo
import app.core.common.support.UriResolver
import app.core.common.support.ViewLifecycleListener
import app.config.ProFlags
import app.utils.FileHelper
import app.utils.requestStoragePermission
import app.core.common.utils.TabSelectedAdapter
import io.paperdb.Paper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_dash_board.*

open class DashBoardFragment : Fragment(R.layout.fragment_dash_board), ViewLifecycleListener {
    // Tab order fixes the indexes used everywhere else: AAB 0, APKS 1, XAPK 2, APK 3, APKM 4,
    // matching the sessionCount values assigned from the launch path.
    val tabs = arrayListOf(
        TabInfo.AAB_TAB,
        TabInfo.APKS_TAB,
        TabInfo.XAPK_TAB,
        TabInfo.APK_TAB,
        TabInfo.APKM_TAB
    )

    // Replaced from the tab position in updateSelectedTab, which needs TabInfo.values() to list
    // its entries in the same order as tabs.
    protected var selectedTab = TabInfo.values()[0]

    // Whatever permissions come back, the handler goes on to the scan screen; the result map is
    // not used to block navigation.
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.isNotEmpty()) {
            for (entry in result.entries) {
            }
        }
        navigateToScanScreen()
    }

    // Carries the "FILE_DATA" FileItem to the select, settings and pro screens; it is reset to an
    // empty Bundle each time the view is created.
    var navArgs: Bundle = Bundle()

    // Clears the shared fileItems list before opening the scan screen for the current tab, so
    // results from an earlier scan are not shown; each of the five tabs has its own destination.
    fun navigateToScanScreen() {
        TinyApplication.getInstance().fileItems = ArrayList()
        when (selectedTab) {
            TabInfo.AAB_TAB -> FileHelper.navigate(this, R.id.action_dashBoardFragment2_to_aabScanFragment)
            TabInfo.APK_TAB -> FileHelper.navigate(this, R.id.action_dashBoardFragment2_to_apkScanFragment)
            TabInfo.APKS_TAB -> FileHelper.navigate(this, R.id.action_dashBoardFragment2_to_apksScanFragment)
            TabInfo.XAPK_TAB -> FileHelper.navigate(this, R.id.action_dashBoardFragment2_to_xapkScanFragment)
            TabInfo.APKM_TAB -> FileHelper.navigate(this, R.id.action_dashBoardFragment2_to_apkmScanFragment)
        }
    }

    // Syncs the shared sessionCount and selectedTab with the tab bar, then relabels the header and
    // the four option tiles from that tab's option strings.
    open fun updateSelectedTab() {
        TinyApplication.sessionCount = tabLayout.selectedTabPosition
        selectedTab = TabInfo.values()[tabLayout.selectedTabPosition]
        // With the tab bar hidden, the header shows the generic home label instead of the tab
        // title.
        if (tabLayout.visibility != View.VISIBLE) {
            header.findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(R.string.label_home))
        } else {
            header.findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(selectedTab.title))
        }
        optionOneLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(getString(selectedTab.option1.stringRes))
        optionTwoLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(getString(selectedTab.option2.stringRes))
        // Pro is true if the named system setting reads "true" (ignoring case; a missing setting
        // gives false), or else from ProFlags.proStatus. When proStatus is empty, the stored
        // "IS_PRO" flag (default false) is used instead. For example, with an empty proStatus and
        // a stored true, this turns "true" into true.
        val isPro = Settings.System.getString(
            TinyApplication.getInstance().contentResolver,
            "firebase.test.lab"
        ).toBoolean() || (if (ProFlags.proStatus.isEmpty())
            Paper.book().read("IS_PRO", false).toString() else ProFlags.proStatus).toBoolean()

        // The third tile shows the tab's option text on a plain background for non-pro users, and
        // a pro label on a gold background otherwise.
        if (!isPro) {
            optionThreeLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
                .setText(getString(selectedTab.option3.stringRes))
            optionThreeLayout.setBackgroundResource(R.drawable.transparent_background)
        } else {
            optionThreeLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
                .setText(getString(R.string.pro_version))
            optionThreeLayout.setBackgroundResource(R.drawable.transparent_background_gold)
        }
        optionFourLayout.findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(getString(selectedTab.option4.stringRes))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navArgs = Bundle()

        // Two back presses within 2000 ms finish the activity. The first press only shows a toast
        // and arms shouldExit, which the delayed task clears again.
        var shouldExit = false
        // Tying the callback to viewLifecycleOwner removes it when this view is destroyed, so it
        // does not intercept back on other screens.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (shouldExit) {
                activity?.finish()
            } else {
                shouldExit = true
                Toast.makeText(context, "Press again to exit", Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ shouldExit = false }, 2000)
            }
        }

        // One tab per entry is added first so that getTabAt in the next loop finds a tab at every
        // index.
        tabs.forEach {
            tabLayout.addTab(tabLayout.newTab())
        }

        tabs.forEachIndexed { index, tab ->
            tabLayout.getTabAt(index)?.text = tab.extension.extension
        }

        optionOneLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_search_flat)
        optionTwoLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_select_file_2)
        optionThreeLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_pro_small)
        optionFourLayout.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_setting)

        // Every tab change goes through updateSelectedTab, keeping selectedTab and sessionCount in
        // step with the tab bar.
        tabLayout.addOnTabSelectedListener(TabSelectedAdapter { updateSelectedTab() })

        optionOneLayout.setOnClickListener {
            // From Android R on, scanning needs all-files access; without it, the system settings
            // page for this package is opened and the permission request is launched. If starting
            // that page throws, only the request is launched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    navigateToScanScreen()
                } else {
                    // request for the permission
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        val uri = Uri.parse(String.format("package:%s", TinyApplication.getInstance().packageName))
                        intent.data = uri
                        startActivity(intent)
                        permissionRequest.launch(arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE), null)
                    } catch (e: Exception) {
                        permissionRequest.launch(arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE), null)
                    }
                }
            } else {
                // Below Android R, the runtime storage permission is requested; on success the
                // scan screen opens, and on denial a toast is shown.
                context?.let { context ->
                    requestStoragePermission(
                        context,
                        { navigateToScanScreen() },
                        {
                            Toast.makeText(
                                this@DashBoardFragment.context,
                                "Storage Permission Required To Scan",
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                }
            }
        }

        // Like the scan option, this clears fileItems, then opens the select screen for the
        // current tab, passing navArgs so a file prepared in onStart arrives with it.
        optionTwoLayout.setOnClickListener {
            TinyApplication.getInstance().fileItems = ArrayList()
            when (selectedTab) {
                TabInfo.AAB_TAB -> FileHelper.navigate(
                    this,
                    R.id.action_dashBoardFragment2_to_selectAabFileFragment,
                    navArgs
                )
                TabInfo.APKS_TAB -> FileHelper.navigate(
                    this,
                    R.id.action_dashBoardFragment2_to_selectApksFileFragment,
                    navArgs
                )
                TabInfo.APK_TAB -> FileHelper.navigate(
                    this,
                    R.id.action_dashBoardFragment2_to_selectApkFileFragment,
                    navArgs
                )
                TabInfo.XAPK_TAB -> FileHelper.navigate(
                    this,
                    R.id.action_dashBoardFragment2_to_selectXapkFileFragment,
                    navArgs
                )
                TabInfo.APKM_TAB -> FileHelper.navigate(
                    this,
                    R.id.action_dashBoardFragment2_to_selectApkmFileFragment,
                    navArgs
                )
            }
        }

        // The header opens the help screen, handed on as the shared element of its image
        header.setOnClickListener {
            // The view gets the same transition name it is mapped to in the extras, so the help
            // screen can animate it as a shared element.
            it.transitionName = "help_image"
            FileHelper.navigate(this, R.id.action_dashBoardFragment2_to_helpFragment, extras = FragmentNavigatorExtras(it to "help_image"))
        }

        optionFourLayout.setOnClickListener {
            FileHelper.navigate(
                this,
                R.id.action_dashBoardFragment2_to_optionFragment,
                navArgs
            )
        }

        // Pro is checked again at click time, so the tile opens the pro screen or the purchase
        // screen based on the current state, not the label.
        optionThreeLayout.setOnClickListener {
            val isPro = Settings.System.getString(
                TinyApplication.getInstance().contentResolver,
                "firebase.test.lab"
            ).toBoolean() || (if (ProFlags.proStatus.isEmpty())
                Paper.book().read("IS_PRO", false).toString() else ProFlags.proStatus).toBoolean()

            if (isPro) {
                FileHelper.navigate(
                    this,
                    R.id.action_dashBoardFragment2_to_proFragment,
                    navArgs
                )
            } else {
                FileHelper.navigate(
                    this,
                    R.id.action_dashBoardFragment2_to_getProFragment,
                    navArgs
                )
            }
        }

        // For the listed provider authority, the resolved file's name replaces the URI path before
        // the extension is matched.
        if (activity != null && activity!!.intent != null && activity!!.intent.data != null && !activity!!.intent.data!!.path.isNullOrEmpty()) {
            var path = activity?.intent?.data?.path ?: ""
            if ("com.whatsapp.provider.media" == activity?.intent?.data?.authority) {
                val file = UriResolver.resolveFile(requireContext(), activity?.intent?.data)
                file?.let { path = it.name }
            }
            // Pick the tab matching the opened file's type
            when {
                // Order matters because "apk" is a substring of the others. For example,
                // "app.xapk" matches the xapk line and gets index 2 before the plain apk line is
                // reached, and "a.apks" gets 1. A path matching none of them leaves sessionCount
                // unchanged.
                path.contains("aab") -> TinyApplication.sessionCount = 0
                path.contains("apks") -> TinyApplication.sessionCount = 1
                path.contains("xapk") -> TinyApplication.sessionCount = 2
                path.contains("apkm") -> TinyApplication.sessionCount = 4
                path.contains("apk") -> TinyApplication.sessionCount = 3
            }
        }

        // The second argument asks for the tab to be selected even when it already is.
        tabLayout.selectTab(tabLayout.getTabAt(TinyApplication.sessionCount), true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        val activity = activity
        // The banner visibility is set from the pro state, and only when the host is MainActivity.
        if (activity is MainActivity) {
            val isPro = Settings.System.getString(
                TinyApplication.getInstance().contentResolver,
                "firebase.test.lab"
            ).toBoolean() || (if (ProFlags.proStatus.isEmpty())
                Paper.book().read("IS_PRO", false).toString() else ProFlags.proStatus).toBoolean()
            activity.setBannerVisibility(isPro)
        }

        // Runs on every start, so labels and the pro tile are refreshed after returning from
        // another screen.
        updateSelectedTab()

        // A launch URI with a non-empty path is turned into a file argument, and the select option
        // is then clicked automatically.
        if (activity != null && activity?.intent?.data?.path != null && !activity?.intent?.data?.path.isNullOrEmpty()) {
            if ("com.whatsapp.provider.media" == activity?.intent?.data?.authority) {
                // Content from this provider is copied to local storage before use
                val resolvedFile = UriResolver.resolveFile(requireContext(), activity?.intent?.data)
                resolvedFile?.let {
                    // Copies go into a "Universal Installer" folder under external storage; mkdir
                    // does nothing if the folder already exists.
                    val defaultHome = Environment.getExternalStorageDirectory().toString() + "/Universal Installer/"
                    var path: String? = null
                    File(defaultHome).mkdir()
                    if (it.name.isNotEmpty()) {
                        val fileName = defaultHome + it.name
                        val tempFile = File(fileName)
                        try {
                            // The copy reads from the original launch URI through the content
                            // resolver; the resolved file supplies only the name.
                            val fileCopy = requireContext().contentResolver.openInputStream(activity?.intent?.data!!)
                            if (fileCopy != null) {
                                // Both streams are closed by use, even if reading or writing
                                // throws. Bytes are copied in 4096-byte chunks until read returns
                                // -1.
                                fileCopy.use { FileOutputStream(tempFile).use { fout ->
                                val buffer = ByteArray(4096)
                                while (true) {
                                    val read = fileCopy.read(buffer)
                                    if (read <= -1) {
                                        break
                                    }
                                    fout.write(buffer, 0, read)
                                }
                                } }
                                // Only a whole copy is passed on as the selected file
                                path = tempFile.absolutePath
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Without a copy the select screen opens with no file, and the user is told
                    path?.let { addFileItemToArgs(it) } ?: Toast.makeText(context, "This file could not be read!!", Toast.LENGTH_SHORT).show()
                }
            } else {
                // For a "file" scheme URI, the path is used as it is. Otherwise, everything up to
                // "/external_files" is dropped and the external storage root is prepended. For
                // example, "/external_files/Download/a.apk" becomes the storage root followed by
                // "/Download/a.apk". A path without that segment is prefixed whole.
                val path = activity?.intent!!.data!!.path!!
                addFileItemToArgs(
                    (if (activity?.intent?.data?.scheme == "file") "" else Environment.getExternalStorageDirectory().toString()) +
                            path.substringAfter("/external_files")
                )
            }
            // Opens the select screen for the tab chosen in onViewCreated, carrying the prepared
            // navArgs.
            optionTwoLayout.performClick()
        }

    }

    override fun onViewStopped() {
    }

    override fun onViewDetached() {}


    // Builds a FileItem for the file at the given path, with its name, size, formatted size, path
    // and a thumbnail from the package manager. It stores the item under "FILE_DATA" in navArgs,
    // replacing any earlier one.
    fun addFileItemToArgs(path: String) {
        val packageManager = activity?.packageManager!!
        val file = File(path)
        var name = file.name
        var size: Long = 0
        var formattedSize = ""

        // The size is taken as a Long, and formatSize is called on the file with 0 as its second
        // argument.
        size = FileHelper.getFileSize(file).toLong()
        formattedSize = FileHelper.formatSize(file, 0)

        val icon = FileHelper.getThumbnail(file, packageManager)
        val fileItem = FileItem(name, size, formattedSize, path, icon, 0L, "")
        navArgs.putParcelable("FILE_DATA", fileItem)
    }

}
