package app.fileselect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.config.ProFlags
import app.utils.getPath
import app.utils.requestStoragePermission
import app.utils.showDialog
import app.utils.showPermissionDialog
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.evsarel.bundle.R
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.model.FileItem
import io.paperdb.Paper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base fragment that lets the user pick a file of a given type and install it.
 */
abstract class BaseSelectFileFragment : Fragment(R.layout.fragment_file_detail) {
    /**
     * Default ceiling in megabytes that getSizeLimitMb returns unless a subclass overrides it; it
     * reaches the user only through onResume, and only when isSizeLimited is true.
     */
    private val sizeLimitMb = 1000 // 1GB
    private val mimeType = "*/*"

    /**
     * Checked first in the install button handler, before any pro or ad logic; false shows the
     * invalid-file dialog and ends the click there. The default accepts every path.
     */
    open fun isValidFile(filePath: String): Boolean = true

    /**
     * Receives the path of selectedFile. It runs straight from the install click for pro users or
     * when no ad is shown, or later from the ad callback when the ad closes with the reward earned
     * or fails to show.
     */
    abstract fun installFile(filePath: String)

    /**
     * Serves as the expected extension when the picker returns (an exact comparison, case
     * included, with the text after the last dot) and as the label in the button text, the error
     * toast and the analytics category.
     */
    abstract fun getFileTypeName(): String

    abstract fun getHeaderTitle(): String

    /**
     * When true, the size text view is made visible in onViewCreated and filled with the limit in
     * onResume; otherwise it stays hidden.
     */
    open fun isSizeLimited() = false

    open fun getSizeLimitMb() = sizeLimitMb

    /**
     * Also compared in the install handler: the Android package archive type never takes the
     * rewarded ad path.
     */
    open fun getMimeType() = mimeType

    /**
     * Set either from the "FILE_DATA" argument or from the picker result; the install button only
     * becomes visible through showSelectedFile, which runs right after one of these assignments.
     */
    protected var selectedFile: File? = null

    /**
     * Initialised at the start of onViewCreated; the rewarded ad callbacks log through it, so they
     * depend on the view having been created first.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Wires the install, cancel and open buttons, then picks the starting layout: a FileItem in
     * the arguments is shown at once, otherwise only the picker button is visible.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        context?.let {
            // Shown on every view creation while the application flag is set; the checkbox view is
            // handed to SkipListener so the OK press can act on its checked state.
            if (TinyApplication.getInstance().showXiaomiDialog) {
                val builder = MaterialAlertDialogBuilder(it)
                val inflater = LayoutInflater.from(builder.context)
                // Inflated with a null parent because the dialog supplies its own container
                // through setView.
                val layout: View = inflater.inflate(R.layout.layout_checkbox, null)
                val skip = layout.findViewById<CheckBox>(R.id.skip)
                builder.setView(layout)
                builder.setTitle(this@BaseSelectFileFragment.getString(R.string.dialog_xiaomi_title))
                builder.setMessage(this@BaseSelectFileFragment.getString(R.string.dialog_xiaomi_body))
                builder.setPositiveButton(
                    builder.context.getText(R.string.lbl_ok),
                    SkipListener(skip)
                )
                builder.show()
            }
        }

        val fileSize = requireView().findViewById<TextView>(R.id.fileSizeTextView)
        fileSize.isVisible = isSizeLimited()

        requireView().findViewById<Button>(R.id.installButton).setOnClickListener {
            val filePath = selectedFile!!.path
            if (!isValidFile(filePath)) {
                showDialog(
                    title = R.string.dialog_invalid_file_title,
                    body = R.string.dialog_invalid_file_body
                )
                return@setOnClickListener
            }
            // valueOf yields true only for the text "true", ignoring case; a missing setting gives
            // null, which yields false, so ordinary devices fall through to the stored flags
            // below.
            val testLab = java.lang.Boolean.valueOf(Settings.System.getString(TinyApplication.getInstance().contentResolver, "firebase.test.lab"))
            // Precedence is Test Lab first, then ProFlags.proStatus when non-empty, then the stored
            // "IS_PRO" flag with false as default. Any string other than "true" (case ignored)
            // parses to false.
            val mPref = if (testLab) "true" else if (ProFlags.proStatus.isNotEmpty()) ProFlags.proStatus else
                Paper.book().read("IS_PRO", false).toString()
            val isPro: Boolean = java.lang.Boolean.parseBoolean(mPref)
            if (isPro) {
                installFile(selectedFile!!.path)
            } else {
                // Non-pro path: an ad is offered only when one is loaded and the type is not the
                // package archive type; otherwise installFile runs with no ad.
                val rewardedAd = TinyApplication.rewardedAd!!
                if (rewardedAd.isLoaded && getMimeType() != "application/vnd.android.package-archive"){
                    // The request dialog appears once: its positive action clears the in-memory
                    // flag and persists false under "SHOW_REQUEST_AD_DIALOG", so later clicks,
                    // even after a restart if the application reads that key, go straight to the
                    // ad.
                    if (TinyApplication.getInstance().showRequestAdDialog) {
                        showDialog(
                            body = R.string.lbl_request_ad_dialog_body,
                            positiveButton = R.string.lbl_request_ad_dialog_positive_button,
                            positiveAction = {
                                run {
                                    TinyApplication.getInstance().showRequestAdDialog = false
                                    Paper.book().write("SHOW_REQUEST_AD_DIALOG", false)
                                    showRewardedAd()
                                }
                            }
                        )
                    } else {
                        showRewardedAd()
                    }
                } else {
                    installFile(selectedFile!!.path)
                }
            }
        }
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<Button>(R.id.openFileButton).setOnClickListener {
            // On Android O and above, without permission to install unknown apps, the click opens
            // this package's system settings page and returns without opening the picker; the user
            // must tap again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (activity != null && activity!!.packageManager != null && !activity!!.packageManager.canRequestPackageInstalls()) {
                    val context = context ?: return@setOnClickListener
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) if (!context.packageManager.canRequestPackageInstalls()) {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.packageName)
                            )
                        )
                        return@setOnClickListener
                    }
                    return@setOnClickListener
                }
            }
            // On Android R and above, all-files access gates the picker. When it is missing, the
            // settings page is started and the permission launcher is also fired, and its callback
            // opens the picker on a grant; if starting the settings page throws, only the launcher
            // runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    launchFilePicker()
                } else {
                    //request for the permission
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        val uri: Uri = Uri.parse(
                            String.format(
                                "package:%s",
                                TinyApplication.getInstance().packageName
                            )
                        )
                        intent.data = uri
                        startActivity(intent)
                        permissionLauncher.launch(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    } catch (e: java.lang.Exception) {
                        permissionLauncher.launch(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    }
                }
            } else {
                // Below R, read and write storage must both be granted before the picker opens;
                // otherwise requestStoragePermission gets a callback that opens the picker and a
                // second one that shows a rationale dialog tied to permissionLauncher.
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    context?.let { context ->
                        requestStoragePermission(context, {
                            launchFilePicker()
                        }) {
                            showPermissionDialog(
                                context,
                                this,
                                permissionLauncher,
                                R.string.message_restart,
                                R.string.rationale_storage_permission
                            )
                        }
                    }
                } else launchFilePicker()
            }
        }
        // The header is a nested view, so the switcher is looked up inside it rather than from the
        // fragment root.
        requireView().findViewById<View>(R.id.header)
            .findViewById<TextSwitcher>(R.id.textSwitcher)
            .setText(getHeaderTitle())

        // check if the fragment was opened with a file passed in its arguments
        val data = arguments
        // With a FileItem argument the shown name is the text after the last slash, so
        // "/sdcard/x/app.apk" displays "app.apk"; the early return skips the empty-state setup
        // below.
        if (data != null) {
            val item = data.getParcelable<FileItem?>("FILE_DATA")
            if (item != null) {
                selectedFile = File(item.path)
                val filename = requireView().findViewById<TextView>(R.id.fileNameTextView)
                filename.text = item.path.substringAfterLast("/")
                showSelectedFile()
                return
            }
        }

        // Empty state: the name text and install button are hidden and only the picker button
        // shows, labelled with the type name.
        val fileNameTextView =
            requireView().findViewById<TextView>(R.id.fileNameTextView)
        fileNameTextView.visibility = View.GONE
        requireView().findViewById<Button>(R.id.openFileButton).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.installButton).visibility = View.GONE
        val openFileButton =
            requireView().findViewById<Button>(R.id.openFileButton)
        openFileButton.text = String.format(this.getString(R.string.select_s_file),getFileTypeName())
    }

    /**
     * The picker's result comes back to filePickerLauncher; this is also called from the
     * permission callbacks once access is granted.
     */
    fun launchFilePicker() {
        filePickerLauncher.launch(getMimeType())
    }

    /**
     * Registered in a property initializer so the launcher exists before the fragment starts, as
     * registerForActivityResult requires. A cancelled pick gives a null uri and does nothing, and
     * so does a uri that getPath cannot turn into a path.
     */
    private val filePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(GetContent()) { uri: Uri? ->
            uri?.let {
                val path = getPath(context, uri)
                path?.let { pathValue ->
                    val ext = pathValue.substringAfterLast(".")
                    if (ext == getFileTypeName()) {
                        // Here, you have the path of the selected file.
                        selectedFile = File(pathValue)
                        val filename = requireView().findViewById<TextView>(R.id.fileNameTextView)
                        filename.text = pathValue.substringAfterLast("/")
                        showSelectedFile()
                    } else {
                        // A wrong extension leaves selectedFile and the layout as they were and
                        // only shows a short toast naming the expected type.
                        Toast.makeText(
                            context,
                            String.format(
                                getString(R.string.error_msg_select_s_file),
                                getFileTypeName()
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

    /**
     * Shared by the R-and-above all-files request and the older rationale dialog; a grant opens
     * the picker at once, a denial only shows a toast.
     */
    private val permissionLauncher =
        registerForActivityResult(RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                launchFilePicker()
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.storage_permission_required),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    /**
     * earned is captured by the callback object and set by onUserEarnedReward, which fires before
     * the ad is closed, so onRewardedAdClosed can decide whether to install. If no ad is held,
     * nothing happens.
     */
    fun showRewardedAd() {
        var earned = false
        val rewardedAd = TinyApplication.rewardedAd
        if (rewardedAd != null) {
            rewardedAd.show(
                activity,
                object : RewardedAdCallback() {
                    override fun onRewardedAdOpened() {
                        Log.i("ADS", "onRewardedAdOpened")
                        // The next ad is requested as soon as this one opens, so a later install
                        // click can find one already loaded.
                        TinyApplication.loadRewardedAd()
                    }

                    override fun onRewardedAdClosed() {
                        // With the reward earned, the install runs on close; without it, only an
                        // "ad_impression" event with success "FALSE" is logged and the file is not
                        // installed.
                        if (earned) {
                            installFile(selectedFile!!.path)
                        } else {
                            // Logging runs on the IO dispatcher within the fragment's lifecycle
                            // scope, so it leaves the main thread and is cancelled if the fragment
                            // is destroyed first.
                            lifecycleScope.launch(Dispatchers.IO) {
                                val bundle = Bundle()
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "VIDEO_AD")
                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, getFileTypeName())
                                bundle.putString("success", "FALSE")
                                mFirebaseAnalytics.logEvent("ad_impression", bundle)
                            }
                        }
                        Log.i("ADS", "onRewardedAdClosed")
                    }

                    override fun onUserEarnedReward(reward: RewardItem) {
                        earned = true
                        // The success event is logged when the reward is granted; the install
                        // itself waits for the close callback.
                        lifecycleScope.launch(Dispatchers.IO) {
                            val bundle = Bundle()
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "VIDEO_AD")
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, getFileTypeName())
                            bundle.putString("success", "TRUE")
                            mFirebaseAnalytics.logEvent("ad_impression", bundle)
                        }
                    }

                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        Log.i("ADS", "onRewardedAdFailedToShow")
                        // An ad that cannot show does not hold the install back
                        installFile(selectedFile!!.path)
                    }
                })
        }
    }

    /**
     * Moves the layout into the chosen-file state: the image shifts up to a vertical bias of 0.35,
     * the name and a dimmed "select another" button stay visible, and the install button appears
     * with a stroked gradient background. Subclasses may override it.
     */
    open fun showSelectedFile() {
        val installFileImageView = requireView().findViewById<ImageView>(R.id.imageView)
        val layoutParams = installFileImageView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.verticalBias = 0.35f
        installFileImageView.layoutParams = layoutParams
        requireView().findViewById<TextView>(R.id.fileNameTextView).isVisible =
            true
        requireView().findViewById<Button>(R.id.openFileButton).isVisible = true
        val openFileButton =
            requireView().findViewById<Button>(R.id.openFileButton)
        openFileButton.text = getString(R.string.select_another_file)
        openFileButton.alpha = 0.7f
        val installButton =
            requireView().findViewById<Button>(R.id.installButton)
        installButton.visibility = View.VISIBLE
        installButton.alpha = 0.8f
        installButton.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.gradient_background_stroke
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume, the size text gets getSizeLimitMb inserted into the
        // max_file_size string, so with the default the value 1000 is shown.
        if (isSizeLimited()) {
            val fileSize = requireView().findViewById<TextView>(R.id.fileSizeTextView)
            fileSize.text =
                String.format(
                    resources.getString(R.string.max_file_size, getSizeLimitMb())
                )
        }
        // Reset the intent data
        activity?.intent?.data = null
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
