/*
 * Moves the scan fragment from its scanning state to a results or empty state, and must run on the
 * main thread because it touches views. With items, it sorts them newest first in place and builds
 * the FileAdapter. A row click navigates to getNavigationId with the item under "FILE_DATA". With
 * no items, it swaps in the empty animation and shows a no-results message. Both paths stop the
 * swipe-refresh spinner.
 */
package app.fileselect

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.evsarel.bundle.R
import com.evsarel.bundle.model.FileItem
import app.common.FileAdapter
import app.utils.FileHelper

class ResultsUpdateTask(private val fragment: BaseScanFragment, private var items: MutableList<FileItem>) : Runnable {
    override fun run() {
        if (items.isNotEmpty()) {
            fragment.requireView().findViewById<ImageView>(R.id.imageViewSort).visibility =
                View.VISIBLE
            if (items.size > 1) {
                // Sorting in place also reorders the caller's list, which becomes adapter.items. A
                // reopened cached list is therefore shown newest first again, not in the user's
                // last order.
                items.sortWith(LastModifiedComparator())
            }
            fragment.requireView().findViewById<View>(R.id.header)
                .findViewById<TextSwitcher>(R.id.textSwitcher).setText(fragment.getResultsHeader())

            // Assigning the fragment's adapter here is what lets its sort dialog and onStop cache
            // act.
            fragment.adapter = FileAdapter(items) { item: FileItem ->
                FileHelper.navigate(
                    fragment,
                    fragment.getNavigationId(),
                    Bundle().also { it.putParcelable("FILE_DATA", item) })
            }

            fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                fragment.adapter
            fragment.requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                View.VISIBLE
            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                false
            fragment.requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText).visibility =
                View.GONE
            fragment.requireView().findViewById<LottieAnimationView>(R.id.lottieView).visibility =
                View.GONE
        } else {
            fragment.requireView().findViewById<LottieAnimationView>(R.id.lottieView)
                .setAnimation(fragment.getString(R.string.lottie_empty_animation_file))
            fragment.requireView().findViewById<LottieAnimationView>(R.id.lottieView).repeatCount =
                BaseScanFragment.ZERO
            fragment.requireView().findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                View.GONE
            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                false
            fragment.requireView().findViewById<TextSwitcher>(R.id.textSwitcherScanningText)
                .setText("No Results found!!")
        }
    }

    // Newest files first
    internal class LastModifiedComparator : Comparator<FileItem> {
        override fun compare(o: FileItem, o2: FileItem): Int {
            // The arguments are swapped to sort descending. For dates 100 and 200, compare(100,
            // 200) is positive, so the item dated 200 comes first.
            return compareValues(o2.lastModifiedDate, o.lastModifiedDate)
        }
    }

}
