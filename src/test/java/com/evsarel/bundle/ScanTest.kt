/*
 * Checks the scan screens. Files are placed under Robolectric's external storage with chosen
 * modification days, the scan is opened from a dashboard tab, and the RecyclerView's rows are read
 * after a forced layout. The tests cover which files the APK scan lists and in what order, the
 * three sort choices, reuse of the listed results after returning from a select screen,
 * pull-to-refresh on an empty folder, and leaving while the scan is still pending. The scan
 * finishes outside the main looper's queue, so waitFor polls in real time while idling that
 * looper.
 */
package com.evsarel.bundle

import android.os.Environment
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsarel.bundle.model.FileItem
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val root = Environment.getExternalStorageDirectory()

    /**
     * name may contain folders, which are created first. With from, the named fixture APK is
     * copied; otherwise a zero-filled file of size bytes is written.
     */
    private fun put(name: String, time: Long, from: String? = null, size: Int = 0) =
        File(root, name).apply {
            parentFile!!.mkdirs()
            if (from != null) File("target/test-apks/$from.apk").copyTo(this) else writeBytes(ByteArray(size))
            // time counts whole days after a fixed base given in seconds, then converted to
            // milliseconds. For example, time 2 is 172,800 s after time 0, so a newest-first order
            // puts it first.
            setLastModified((1_699_963_200 + time * 86_400) * 1000)
        }

    private fun openScan(tab: Int): MainActivity {
        // Adds an external storage dir before the activity starts.
        ShadowEnvironment.addExternalDir("emulated")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The tab picks the file kind: tab 3 leads to the APK scan, and tab 0 lists .aab files.
        // The first option row then opens the scan.
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        main.findViewById<View>(R.id.optionOneLayout).performClick()
        ShadowLooper.idleMainLooper()
        return main
    }

    /**
     * Bounded at 10 s of real time and silent on timeout; the caller's own assertion reports a
     * failure.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            Thread.sleep(50); ShadowLooper.idleMainLooper()
        }
    }

    private fun rows(main: MainActivity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // A detached RecyclerView is not laid out by itself. Measuring and laying it out at
        // 1000×4000 px makes it bind its rows, and 4000 px is tall enough for every row these
        // tests create.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.fileNameTextView).text.toString() }
    }

    // Under Robolectric TextSwitcher.setText may fill the shown child, so read both children
    private fun scanTexts(main: MainActivity) = main.findViewById<TextSwitcher>(R.id.textSwitcherScanningText)
        .let { sw -> (0..1).map { (sw.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun apkScanListsNewestFirstAndRowOpensSelectScreen() {
        put("b_one.apk", 0, "one")
        put("Download/a_two.apk", 1, "two")
        put("split.apk", 2, "split")
        put("Android/obb/x.apk", 3, "one")
        put("data/y.apk", 3, "one")
        val main = openScan(3)
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        assertEquals(R.id.apkScanFragment, nav.currentDestination?.id)
        waitFor { main.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }

        // Only a_two.apk (time 1) and b_one.apk (time 0) are listed, newest first. split.apk and
        // the copies under Android/obb and data are left out.
        assertEquals(listOf("a_two.apk", "b_one.apk"), rows(main))
        val first = main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        // APK rows show an icon; the .aab rows in the next test hide it.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.imageView).visibility)
        assertEquals("0.0 Mb", first.findViewById<TextView>(R.id.fileSizeTextView).text.toString())
        assertEquals("15 Nov 2023", first.findViewById<TextView>(R.id.dateTextView).text.toString())

        first.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.selectApkFileFragment, nav.currentDestination?.id)
        // The row passes its FileItem under FILE_DATA, and its path is the canonical one.
        val item = nav.currentBackStackEntry!!.arguments!!.getParcelable<FileItem>("FILE_DATA")!!
        assertEquals(File(root, "Download/a_two.apk").canonicalPath, item.path)
        assertEquals("a_two.apk", main.findViewById<TextView>(R.id.fileNameTextView).text.toString())
    }

    @Test
    fun sortOrdersRestoreAndEmptyRefresh() {
        put("b.aab", 1, size = 3 shl 20)
        put("A.aab", 0, size = 1 shl 20)
        put("c.aab", 2, size = 2 shl 20)
        val main = openScan(0)
        waitFor { main.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        // The default order is newest first: c (day 2), b (day 1), A (day 0).
        assertEquals(listOf("c.aab", "b.aab", "A.aab"), rows(main))

        // Dialog item i must give orders[i]. Item 0 sorts by name (A, b, c). Item 1 sorts by size,
        // largest first (b 3 MiB, c 2 MiB, A 1 MiB). Item 2 sorts newest first again.
        val orders = listOf(listOf("A.aab", "b.aab", "c.aab"), listOf("b.aab", "c.aab", "A.aab"), listOf("c.aab", "b.aab", "A.aab"))
        orders.forEachIndexed { which, expected ->
            main.findViewById<View>(R.id.imageViewSort).performClick()
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, which, which.toLong())
            ShadowLooper.idleMainLooper()
            assertEquals(expected, rows(main))
        }
        val row = main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1)
        // After the date sort, row 1 is b.aab: 3 shl 20 = 3,145,728 bytes, shown as 3.0 Mb.
        assertEquals("3.0 Mb", row.findViewById<TextView>(R.id.fileSizeTextView).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.imageView).visibility)

        // Leaving for the select screen and coming back shows the cached list without a scan
        File(root, "c.aab").delete()
        // Lays out the list so that child 0, c.aab, exists to be clicked.
        rows(main)
        main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        // c.aab is still listed although it was deleted, which shows the screen reused its earlier
        // results instead of scanning again.
        assertEquals(listOf("c.aab", "b.aab", "A.aab"), rows(main))

        // Pull to refresh rescans; with no files left it says so
        root.listFiles()!!.forEach { it.deleteRecursively() }
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is a private field, read by reflection so a refresh can be
        // triggered without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { "No Results found!!" in scanTexts(main) }
        assertTrue("No Results found!!" in scanTexts(main))
    }

    @Test
    fun leavingDuringTheScanDoesNotCrash() {
        val errors = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on any thread, the scan's own included, are collected instead of ending the
        // run. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        try {
            val main = openScan(3)
            main.onBackPressed()
            ShadowLooper.idleMainLooper()
            Thread.sleep(1500) // past the scan's start delay
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(listOf<Throwable>(), errors)
    }
}
