/*
 * Drives the shared install flow for a package file: subclasses supply startInstall and a category
 * label, and this class handles what happens after. onViewCreated either resumes after a reported
 * uninstall or starts an install from the FILE_PATH argument. installPackage hands a Uri to
 * InstallSessionCoroutine. The installer reports back through the InstallEvents and
 * InstallerListener callbacks. onInstallReady shows the success screen, either at once or after an
 * interstitial closes (via AdCallback and pendingInstall), while onInstallError and
 * onUninstallRequired navigate to the error screen with a bundle. Outcome events go to Firebase
 * Analytics on an IO coroutine.
 */
package app.fileselect

import android.animation.Animator
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextSwitcher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import com.evsarel.bundle.R
import com.evsarel.bundle.TinyApplication
import app.installer.ActiveInstaller
import app.installer.InstallEvents
import app.installer.InstallerListener
import app.config.ProFlags
import app.utils.FileHelper
import io.paperdb.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseInstallerFragment : Fragment(R.layout.fragment_install), InstallEvents, InstallerListener {
    /**
     * Built on first access from the application instance rather than the fragment's context,
     * through PackageInstallerProvider.
     */
    val installer by lazy(PackageInstallerProvider)
    val contentResolver by lazy(ContentResolverProvider)
    /**
     * Shown as the toolbar title and sent as item_category with every analytics event here and in
     * AdCallback.
     */
    abstract val itemCategory: String

    /**
     * Set from the FILE_PATH argument in onViewCreated; resumeInstall reuses it and both error
     * bundles forward it, possibly as null.
     */
    @JvmField var filePath: String? = null
    /**
     * True while the success screen waits behind a showing interstitial; AdCallback.onAdClosed clears it.
     */
    var pendingInstall = false
    /**
     * Assigned in onViewCreated; any logging before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Read only by onUninstallRequired to recover a package name from the archive when the
     * reported one is empty; stays empty unless something sets it.
     */
    var archivePath = ""
    /**
     * Open so subclasses can point at their own navigation actions; errorActionId is used by both
     * error callbacks.
     */
    open val dashboardActionId = R.id.action_xapkInstallerFragment_to_dashBoardFragment2
    open val errorActionId = R.id.action_xapkInstallerFragment_to_errorResolutionFragment


    open fun handleIntent(intent: Intent) {}


    /**
     * Restarts from the remembered filePath and does nothing when it is null.
     */
    open fun resumeInstall() {
        filePath?.let {
            startInstall(it)
        }
    }

    abstract fun startInstall(path: String)

    /**
     * Runs the whole session write and commit on the calling thread; failures come back through
     * onInstallError.
     */
    fun installPackage(uri: Uri) {
        InstallSessionCoroutine(this, uri).install()
    }

    open fun showFileInfo() {}

    /**
     * Set by onInstallReady before any ad shows, so AdCallback.onAdClosed can pass it to
     * showInstallSuccess.
     */
    var installingPackageId = ""

    /**
     * Switches the screen from progress to the success animation and wires the open and cancel
     * buttons; does nothing once the fragment is no longer added. The buttons only become visible
     * later, in onSuccessAnimationEnd.
     */
    fun showInstallSuccess(packageId: String) {

        if (isAdded) {
            val progressIndicator = requireView().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate)
            progressIndicator.visibility = View.GONE
            val animation = requireView().findViewById<LottieAnimationView>(R.id.lottieView)
            animation.visibility = View.VISIBLE
            val imageView = requireView().findViewById<ImageView>(R.id.imageView)
            imageView.visibility = View.GONE
            val labelSwitcher = requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
            labelSwitcher.setText(getString(R.string.label_installation_success))
            // A repeatCount of 0 plays the animation once, so onAnimationEnd fires and leads to
            // onSuccessAnimationEnd.
            animation.setAnimation(getString(R.string.lottie_success_animation_file))
            animation.repeatCount = 0
            val openFileButton = requireView().findViewById<Button>(R.id.openFileButton)
            openFileButton.setOnClickListener {
                // Tapping does nothing when the package has no launch intent or no activity is
                // attached.
                val launchIntent = activity?.packageManager?.getLaunchIntentForPackage(packageId)
                if (launchIntent != null) {
                    startActivity(launchIntent)
                }
            }
            val cancelButton = requireView().findViewById<Button>(R.id.cancelButton)
            cancelButton.setOnClickListener {
                activity?.onBackPressed()
            }
            animation.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    onSuccessAnimationEnd()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }
            })
            animation.playAnimation()
        }
    }


    override fun onInstallProgress(packageId: String, message: String) {
    }

    /**
     * Sends the user to the error screen with REQUIRES_UNINSTALLATION false and the message, then
     * logs a failed install.
     */
    override fun onInstallError(packageId: String, message: String) {
        if (isAdded) {
            val bundle = Bundle().apply {
                putString("FILE_PATH", filePath)
                putString("PACKAGE_NAME", packageId)
                putBoolean("REQUIRES_UNINSTALLATION", false)
                putString("ERROR_MESSAGE", message)
            }
            FileHelper.navigate(this,
                errorActionId,
                bundle)
            lifecycleScope.launch(Dispatchers.IO) {
                val analyticsBundle = Bundle()
                analyticsBundle.putString("item_id", "INSTALLATION_STATUS")
                analyticsBundle.putString("item_category", itemCategory)
                analyticsBundle.putString("success", "FALSE")
                mFirebaseAnalytics.logEvent("APP_INSTALLATION", analyticsBundle)
            }
        }
    }

    /**
     * Runs when the success animation ends: logs a successful install and only then shows the open
     * and cancel buttons.
     */
    open fun onSuccessAnimationEnd() {
        if (isAdded) {
            lifecycleScope.launch(Dispatchers.IO) {
                val analyticsBundle = Bundle()
                analyticsBundle.putString("item_id", "INSTALLATION_STATUS")
                analyticsBundle.putString("item_category", itemCategory)
                analyticsBundle.putString("success", "TRUE")
                mFirebaseAnalytics.logEvent("APP_INSTALLATION", analyticsBundle)
            }
            val openFileButton = requireView().findViewById<Button>(R.id.openFileButton)
            openFileButton.visibility = View.VISIBLE
            val cancelButton = requireView().findViewById<Button>(R.id.cancelButton)
            cancelButton.visibility = View.VISIBLE
        }
    }

    override fun onUninstallRequired(packageId: String, message: String) {
        if (isAdded) {
            val bundle = Bundle().apply {
                putString("FILE_PATH", filePath)
                putString(
                    "PACKAGE_NAME",
                    packageId.ifEmpty {
                        activity?.packageManager
                            ?.getPackageArchiveInfo(archivePath, 0)
                            ?.packageName
                    }
                )
                putBoolean("REQUIRES_UNINSTALLATION", true)
            }
            FileHelper.navigate(this,
                errorActionId,
                bundle)
        }

    }

    override fun onBackRequested() {
        activity?.onBackPressed()
    }

    override fun onIntentUpdated(intent: Intent) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set first so every later callback can log.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // Only a true PACKAGE_UNINSTALL_SUCCESS extra resumes. It is reset to false, so the next
        // view creation takes the fresh-start path instead of resuming again.
        val uninstallSucceeded =
            activity?.intent?.extras?.get("PACKAGE_UNINSTALL_SUCCESS") == true
        if (uninstallSucceeded) {
            activity?.intent?.putExtra("PACKAGE_UNINSTALL_SUCCESS", false)
            resumeInstall()
        } else {
            // The plain label first, so a label that startInstall sets stays
            val labelSwitcher = requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
            labelSwitcher.setText(getString(R.string.label_installing))
            arguments?.getString("FILE_PATH", null)?.let {
                filePath = it
                startInstall(it)
            }
            // Registered only on the fresh-start path; the resume path leaves the listener as it
            // was.
            ActiveInstaller.listener = this
        }
        val toolBar = requireView().findViewById<View>(R.id.header)
        val toolBarLabelSwitcher = toolBar.findViewById<TextSwitcher>(R.id.textSwitcher)
        toolBarLabelSwitcher.setText(itemCategory)
    }

    override fun onInstallReady(packageId: String) {
        if (isAdded) {
            // Registered before any check so onAdClosed() can finish a deferred install; it reads
            // installingPackageId, set next.
            TinyApplication.interstitialAd?.adListener = AdCallback(this)
            installingPackageId = packageId
            // A missing setting gives null, and toBoolean on a null String yields false, so normal
            // devices are not treated as Test Lab.
            val firebaseProp = Settings.System.getString(TinyApplication.instance.contentResolver, "firebase.test.lab")
            val isTest = firebaseProp.toBoolean()
            // Order matters: a Test Lab run wins, then a non-empty proStatus, then the stored
            // IS_PRO flag. With proStatus "false", the ad path runs even when IS_PRO is true.
            val showAd = when {
                isTest -> "true"
                ProFlags.proStatus.isNotEmpty() -> ProFlags.proStatus
                else -> Paper.book().read("IS_PRO", false).toString()
            }
            // A derived value of "true" shows success at once; any other value takes the
            // interstitial path. Example: with proStatus "" and IS_PRO stored as false, the value
            // is "false", so a loaded ad is shown before the success screen.
            if (!showAd.toBoolean()) {
                // Only hold the success screen back when an ad is loaded and can be shown
                val isLoaded = TinyApplication.interstitialAd?.isLoaded == true
                if (!isLoaded) {
                    showInstallSuccess(packageId)
                    return
                }
                // Success now waits for AdCallback.onAdClosed after the ad.
                pendingInstall = true
                TinyApplication.interstitialAd?.show()
            } else {
                showInstallSuccess(packageId)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
    }

    /**
     * Drops the installEvents reference held by ActiveInstaller when the fragment detaches.
     */
    override fun onDetach() {
        super.onDetach()
        ActiveInstaller.installEvents = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Function objects used as lazy initializers for installer and contentResolver; each reads
     * from the application instance.
     */
    private object PackageInstallerProvider : () -> PackageInstaller {
        override fun invoke(): PackageInstaller {
            return TinyApplication.instance.packageManager.packageInstaller
        }
    }

    private object ContentResolverProvider : () -> ContentResolver {
        override fun invoke(): ContentResolver {
            return TinyApplication.instance.contentResolver
        }
    }
}
