/*
 * Scans external storage for files whose names end with a suffix supplied by a subclass, and shows
 * them in a sortable list. Subclasses also supply the header texts, the navigation target and
 * optional thumbnail and post-processing hooks. onViewCreated either reuses the list that onStop
 * cached in TinyApplication, or calls showScanView. showScanView shows the scanning animation,
 * walks the storage tree on a coroutine and posts a ResultsUpdateTask to the main thread. That
 * task creates the adapter, which the sort dialog and the onStop cache read afterwards.
 */
package app.fileselect

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evsarel.bundle.R
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.model.FileItem
import app.common.FileAdapter
import app.common.NameComparator
import app.common.SizeComparator
import app.utils.FileHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class BaseScanFragment : Fragment(R.layout.fragment_scan) {

    lateinit var adapter: FileAdapter
    val sortOptions = arrayOf("Name", "Size", "Time Modified")
    /**
     * Index into sortOptions. It starts at 2 because ResultsUpdateTask orders results by
     * modification time, newest first, so the dialog's preselected option matches the list.
     */
    var sortMode = 2

    abstract fun getScanPath(): String
    abstract fun getHeaderText(): String
    abstract fun getResultsHeader(): String
    /**
     * When true, each result gets a thumbnail from FileHelper.getThumbnail during the scan;
     * otherwise the thumbnail stays null.
     */
    open fun hasThumbnails(): Boolean {
        return false
    }

    /**
     * Called on the coroutine, off the main thread, with the full matched list before it is shown,
     * so overrides must not touch views.
     */
    open fun processResults(items: List<FileItem>): List<FileItem> {
        return items
    }

    abstract fun getNavigationId(): Int
    @JvmField var query = ""

    /**
     * Hides the sort button and list, shows the animation, then starts a fresh scan. This runs on
     * first view creation when there is no cache, and on every swipe refresh.
     */
    fun showScanView() {
        requireView().findViewById<ImageView>(R.id.imageViewSort).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).visibility = View.VISIBLE
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).visibility = View.VISIBLE
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).setText("Scanning..")
        requireView().findViewById<View>(R.id.header).findViewById<TextSwitcher>(R.id.textSwitcher).setText(getHeaderText())
        // The storage walk runs off the main thread, and all view work is posted back through
        // runOnUiThread.
        // This is matched as a file-name suffix, not as a directory. The walk always starts at
        // the storage root. Read here, while attached: the user may leave during the delay.
        val scanTargets = listOf(getScanPath())
        GlobalScope.launch {
            // The walk starts only after 500 ms, so the scanning state stays on screen at least
            // that long.
            delay(500)
            val absolutePath = Environment.getExternalStorageDirectory().absolutePath
            val androidDir = File("$absolutePath/Android")
            val dataDir = File("$absolutePath/data")
            // The walk is depth-first from the storage root. When onEnter returns false, the whole
            // directory is pruned and nothing under it is visited or matched.
            val list = processResults(File(absolutePath).walk().onEnter {
                // Skip the Android and data folders of the storage root
                return@onEnter !it.canonicalPath.startsWith(androidDir.absolutePath) &&
                        !it.canonicalPath.startsWith(dataDir.absolutePath)
            }.filter {
                // With a target of ".pdf", report.pdf matches and report.pdf.bak does not.
                scanTargets.any { target -> it.name.endsWith(target) }
            }
                .map {
                    // The date text uses day, abbreviated English month and four-digit year
                    // whatever the device locale. A thumbnail is requested only while the fragment
                    // is attached, because it needs the context's PackageManager.
                    return@map FileItem(
                        it.name,
                        it.length(),
                        "${FileHelper.formatSize(it, 1)} Mb",
                        it.canonicalPath,
                        if (isAdded) if (hasThumbnails()) FileHelper.getThumbnail(
                            it,
                            context?.packageManager!!
                        ) else null else null,
                        it.lastModified(),
                        SimpleDateFormat(
                            "dd MMM yyyy",
                            Locale.ENGLISH
                        ).format(Date(it.lastModified()))
                    )
                }
                .toMutableList())
            // If the user has left by the time the walk ends, the results are dropped and nothing
            // is cached.
            if (isAdded) requireActivity().runOnUiThread(
                ResultsUpdateTask(
                    this@BaseScanFragment,
                    list as MutableList<FileItem>
                )
            )
        }
    }

    /**
     * Saves the displayed list, in the user's last sort order, so the next onViewCreated shows it
     * without rescanning.
     */
    override fun onStop() {
        super.onStop()
        // adapter is assigned only by ResultsUpdateTask for a non-empty result, so until then
        // nothing is saved and any earlier cache stays.
        if (this::adapter.isInitialized) {
            TinyApplication.getInstance().fileItems = adapter.items
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The sort button is made visible only after ResultsUpdateTask assigns adapter, so adapter
        // is initialized whenever this listener can fire.
        requireView().findViewById<ImageView>(R.id.imageViewSort).setOnClickListener {
            context?.let { context ->
                MaterialAlertDialogBuilder(context).setTitle("Sort By")
                    .setSingleChoiceItems(sortOptions, sortMode) { dialog, which ->
                        sortMode = which
                        // Each choice sorts the adapter's list in place and rebinds every row.
                        when (which) {
                            0 -> {
                                adapter.items.let { list ->
                                    if (list.size > 1) {
                                        list.sortWith(
                                            NameComparator()
                                        )
                                    }
                                }
                                adapter.notifyDataSetChanged()
                            }
                            1 -> {
                                adapter.items.let { list ->
                                    if (list.size > 1) {
                                        list.sortWith(
                                            SizeComparator()
                                        )
                                    }
                                }
                                adapter.notifyDataSetChanged()
                            }
                            2 -> {
                                adapter.items.let { list ->
                                    if (list.size > 1) {
                                        list.sortWith(
                                            ResultsUpdateTask.LastModifiedComparator()
                                        )
                                    }
                                }
                                adapter.notifyDataSetChanged()
                            }
                        }
                        dialog.dismiss()
                    }.create().show()
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            showScanView()
        }
        // A non-empty cache skips the scan. Called on the main thread, runOnUiThread runs the task
        // at once.
        if (TinyApplication.getInstance().fileItems.isNotEmpty()) {
            val itemList = TinyApplication.getInstance().fileItems
            if (isAdded) requireActivity().runOnUiThread(
                ResultsUpdateTask(
                    this@BaseScanFragment,
                    itemList as MutableList<FileItem>
                )
            )
        } else {
            showScanView()
        }


    }

    companion object {
        /**
         * Used by ResultsUpdateTask as the Lottie repeat count, so the empty-result animation
         * plays once.
         */
        const val ZERO = 0
    }

}
