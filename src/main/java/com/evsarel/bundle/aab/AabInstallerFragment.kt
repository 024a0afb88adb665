/*
 * Runs the bundle install screen. showFileInfo shows the archive with an install button, and
 * install() hides the buttons, registers this fragment as ActiveInstaller.installEvents, and calls
 * installPackage on the IO dispatcher. startInstall connects the shared InstallViewModel's
 * LiveData to observers and launches installArchive. resumeInstall reposts the in-progress state
 * and calls startInstall only when no observers are registered yet. onSuccessAnimationEnd switches
 * the buttons and finishes the step indicator. Each UI method returns early when the fragment is
 * not added, because requireView throws when there is no view.
 */
package com.evsarel.bundle.aab

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextSwitcher

import androidx.annotation.IdRes
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.evsarel.bundle.R
import com.shuhart.stepview.StepView

import app.fileselect.BaseInstallerFragment
import app.utils.FileHelper
import app.common.core.install.InstallFileObserver
import app.common.core.install.InstallStatusObserver
import app.common.core.install.InstallViewModel
import app.installer.ActiveInstaller

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.ErrorMessageObserver
import unnamed.ProgressObserver

import java.io.File

class AabInstallerFragment : BaseInstallerFragment() {

    /**
     * viewModels() scopes the model to this fragment, so startInstall, resumeInstall and
     * getViewModel all reach one instance that outlives view recreation.
     */
    private val viewModelLazy: Lazy<InstallViewModel> = viewModels()

    /**
     * Resolved on every read through getString, so it needs the fragment attached to a context.
     */
    override val itemCategory: String get() {
        return getString(R.string.label_aab)
    }

    /**
     * Runs on every start, and on a resume whose install never started. Observers are bound to the
     * fragment's lifecycle, not the view's, so they stay active until the fragment is destroyed.
     */
    override fun startInstall(path: String) {
        if (!isAdded) {
            return
        }

        requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
            .setText(getString(R.string.label_installing))
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).playAnimation()


        // Each call adds another set of eight observers; resumeInstall checks
        // installedFile.hasObservers() so that it does not call this a second time.
        val viewModel = getViewModel()
        viewModel.step.observe(this, ProgressObserver(0, this))
        viewModel.uploadProgress.observe(this, ProgressObserver(1, this))
        viewModel.downloadProgress.observe(this, ProgressObserver(2, this))
        viewModel.statusText.observe(this, ErrorMessageObserver(0, this))
        viewModel.installing.observe(this, InstallStatusObserver(this))
        viewModel.installedFile.observe(this, InstallFileObserver(this))
        viewModel.errorMessage.observe(this, ErrorMessageObserver(1, this))
        viewModel.failure.observe(this, ErrorMessageObserver(2, this))

        // installArchive runs in the view model's scope, so destroying the view does not cancel
        // it, and its results reach the screen only through the LiveData observed above.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.installArchive(archivePath = path)
        }

        // launch returns at once, so this line runs while the archive is still being processed.
        val stepView = requireView().findViewById<StepView>(R.id.stepView)
        stepView.visibility = View.VISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).playAnimation()
    }

    override fun onSuccessAnimationEnd() {
        if (!isAdded) {
            return
        }

        val openButton = requireView().findViewById<Button>(R.id.openFileButton)
        openButton.visibility = View.VISIBLE
        val cancelButton = requireView().findViewById<Button>(R.id.cancelButton)
        cancelButton.visibility = View.GONE
        val stepView = requireView().findViewById<StepView>(R.id.stepView)
        // done(true) puts the step indicator in its finished state, and invalidate forces it to
        // redraw with that state.
        stepView.done(true)
        stepView.invalidate()
    }

    override fun resumeInstall() {
        if (!isAdded) {
            return
        }

        // Only a path whose install never started here starts it: after one, its observers are
        // still registered and installArchive has run, so only the state below is posted.
        filePath?.takeUnless { getViewModel().installedFile.hasObservers() }?.also {
            startInstall(it)
        }

        val stepView = requireView().findViewById<StepView>(R.id.stepView)
        stepView.visibility = View.VISIBLE

        // postValue hands the values to the main thread, so observers receive them after this
        // method returns; a second post to the same LiveData before delivery replaces the first.
        val viewModel = getViewModel()
        viewModel.installing.postValue(true)
        viewModel.statusText.postValue("Installing..")
        viewModel.step.postValue(3)

        // With an empty archivePath nothing is posted here, so InstallFileObserver is not fed a
        // File built from an empty path.
        if (viewModel.archivePath.isNotEmpty()) {
            viewModel.installedFile.postValue(File(viewModel.archivePath))
        }
    }

    /**
     * Returns null instead of throwing when the view has not been created yet or is already
     * destroyed.
     */
    fun findCachedViewById(id: Int): View? = view?.findViewById(id)

    fun getViewModel(): InstallViewModel {
        return viewModelLazy.value
    }

    /**
     * Reached from the install button listener that showFileInfo sets.
     */
    fun install() {
        if (!isAdded) {
            return
        }

        val installFileButton = requireView().findViewById<Button>(R.id.installFileButton)
        installFileButton.visibility = View.GONE

        val openFileButton = requireView().findViewById<Button>(R.id.openFileButton)
        openFileButton.visibility = View.GONE

        // File only wraps archivePath; nothing here checks that the file exists before
        // installPackage receives its Uri.
        val file = File(archivePath)

        // Set before installPackage runs, so anything reading ActiveInstaller.installEvents during the
        // install finds this fragment.
        ActiveInstaller.installEvents = this
        // This coroutine uses viewLifecycleOwner's scope, so it is cancelled when the view is
        // destroyed, unlike installArchive in startInstall; only installPackage is moved to IO.
        viewLifecycleOwner.lifecycleScope.launch {
            val uri = Uri.fromFile(file)
            withContext(Dispatchers.IO) {
                installPackage(uri)
            }
        }

        val lottieAnimationView = requireView().findViewById<LottieAnimationView>(R.id.lottieView)
        lottieAnimationView.visibility = View.GONE

        val imageView = requireView().findViewById<ImageView>(R.id.imageView)
        imageView.visibility = View.VISIBLE
        // The isAdded check at the top means an activity is attached here; the !! would throw if
        // it were null.
        val packageManager = activity?.packageManager
        imageView.setImageBitmap(FileHelper.getThumbnail(file, packageManager!!))

        requireView().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate).visibility =
            View.GONE
        // The indicator ends up visible and indeterminate for as long as this screen shows the
        // install.
        val progressIndicator =
            requireView().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate)
        progressIndicator.isIndeterminate = true
        progressIndicator.visibility = View.VISIBLE
    }

    override fun showFileInfo() {
        if (!isAdded) {
            return
        }

        // A non-empty archivePath leads to the ready-to-install state, and an empty one leaves the
        // screen.
        if (archivePath.isNotEmpty()) {
            val file = File(archivePath)
            val openFileButton = requireView().findViewById<Button>(R.id.openFileButton)
            openFileButton.visibility = View.GONE
            val installFileButton = requireView().findViewById<Button>(R.id.installFileButton)
            installFileButton.visibility = View.VISIBLE
            // The listener first sets the status text on the main thread and then runs install()
            // synchronously on the same click.
            requireView().findViewById<Button>(R.id.installFileButton)
                .setOnClickListener {
                    requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
                        .setText(getString(R.string.label_installing))
                    install()
                }
            requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage)
                .setText(getString(R.string.label_ready_to_install))
            requireView().findViewById<LottieAnimationView>(R.id.lottieView).visibility = View.GONE
                val imageView = requireView().findViewById<ImageView>(R.id.imageView)
                imageView.visibility = View.VISIBLE
                val packageManager = activity?.packageManager
                imageView.setImageBitmap(FileHelper.getThumbnail(file, packageManager!!))
            requireView().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate).visibility =
                View.GONE
        } else {
            // The isAdded guard means activity is normally present here, so this falls back to the
            // activity's back handling.
            activity?.onBackPressed()
        }
    }

    @get:IdRes
    override val errorActionId: Int get() {
        return R.id.action_aabInstallerFragment_to_errorResolutionFragment
    }
}
