/*
 * Robolectric tests of MainActivity's dashboard, settings, open-with handling and help screen.
 * Each test starts MainActivity through start, which idles a second of main-looper time so that
 * delayed start-up work is done before any assertion. Dashboard rows hold a nested TextSwitcher,
 * whose text is read through text. click taps a row, returns the destination reached and pops
 * back, so successive clicks all start from the same screen. ProFlags.proStatus is global, so
 * forgetPro resets it after every test.
 */
package com.evsarel.bundle

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.findNavController
import app.config.ProFlags
import app.installer.ActiveInstaller
import com.evsarel.bundle.common.HelpFragment
import com.evsarel.bundle.model.FileItem
import com.google.android.material.tabs.TabLayout
import io.paperdb.Paper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun forgetPro() { ProFlags.proStatus = "" }

    /**
     * Defaults to an empty intent; the open-with tests pass an ACTION_VIEW intent instead.
     */
    private fun start(intent: Intent = Intent()): Activity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    private fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    private fun Activity.nav() = findNavController(R.id.nav_host_fragment)

    // Robolectric's ViewAnimator shadow keeps its own displayed child, so setText always fills nextView
    private fun Activity.text(id: Int) =
        (findViewById<View>(id).findViewById<TextSwitcher>(R.id.textSwitcher).nextView as TextView).text.toString()

    private fun Activity.click(id: Int): Int {
        findViewById<View>(id).performClick()
        idle()
        return nav().currentDestination!!.id.also { nav().popBackStack(); idle() }
    }

    @Test
    fun dashboardTabsRowsNavigationAndBackToExit() {
        TinyApplication.sessionCount = 0
        // A storage volume and the all-files permission are in place before the activity starts.
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val main = start()
        val tabs = { main.findViewById<TabLayout>(R.id.tabLayout) }
        // The tab order is fixed: aab, apks, xapk, apk, apkm; index 3 below is therefore "apk".
        assertEquals(listOf("aab", "apks", "xapk", "apk", "apkm"), (0 until 5).map { tabs().getTabAt(it)!!.text.toString() })
        // Before pro is active, the third row leads to getProFragment.
        assertEquals(R.id.getProFragment, main.click(R.id.optionThreeLayout))

        // Activating pro through the registered listener switches that row to proFragment with a
        // gold background.
        ActiveInstaller.proStateListener!!.onProActivated()
        tabs().getTabAt(3)!!.select()
        val rows = listOf(R.id.header, R.id.optionOneLayout, R.id.optionTwoLayout, R.id.optionThreeLayout, R.id.optionFourLayout)
        assertEquals(listOf("APK", "Scan APK files", "Select APK file", "Pro version", "Settings"), rows.map { main.text(it) })
        // createdFromResId tells which drawable resource built the row's background.
        val gold = shadowOf(main.findViewById<View>(R.id.optionThreeLayout).background).createdFromResId
        assertEquals(R.drawable.transparent_background_gold, gold)

        assertEquals(R.id.apkScanFragment, main.click(R.id.optionOneLayout))
        assertEquals(R.id.selectApkFileFragment, main.click(R.id.optionTwoLayout))
        assertEquals(R.id.proFragment, main.click(R.id.optionThreeLayout))
        assertEquals(R.id.optionFragment, main.click(R.id.optionFourLayout))
        // After the four round trips, the header still shows the tab chosen before them.
        assertEquals("APK", main.text(R.id.header))

        // The first back press only shows a toast; a second one finishes the activity.
        main.onBackPressed()
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast())
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun settingsCycleThemeAndOpenLinks() {
        Paper.book().write("MODE", "Night")
        app.onCreate() // the app's next start applies the stored theme
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val main = start()
        main.nav().navigate(R.id.action_dashBoardFragment2_to_optionFragment)
        idle()
        assertEquals(listOf("More", "Appearance"), listOf(R.id.header, R.id.optionOneLayout).map { main.text(it) })
        val theme = main.findViewById<View>(R.id.optionOneLayout)
        val helper = { theme.findViewById<TextView>(R.id.helperTextView).text.toString() }
        // The first entry is the helper text before any click, then one entry per click; each
        // click also writes the new name under "MODE".
        val seen = listOf(helper()) + (1..3).map {
            theme.performClick()
            Paper.book().read<String>("MODE").also { assertEquals(it, helper()) }
        }
        assertEquals(listOf("Night", "Light", "Auto", "Night"), seen) // wraps after Light
        // Having come back round to Night, the default night mode is MODE_NIGHT_YES again.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // no browser is installed: the pinned one fails and a chooser opens
        shadowOf(app).checkActivities(true)
        val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        // Only ACTION_CHOOSER resolves, and it resolves to a dummy system activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), chooser)
        // Taps a row, asserts that a chooser was started and returns the intent it wraps.
        fun started(row: Int): Intent {
            main.findViewById<View>(row).performClick()
            val next = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, next.action)
            return next.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }
        assertEquals(Intent.ACTION_VIEW, started(R.id.optionTwoLayout).action)
        val mail = started(R.id.optionThreeLayout)
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("mailto", mail.data!!.scheme)
        // Without the messenger package, the help-desk row opens a web link; once installPackage
        // adds it, the same row opens the app's own scheme.
        assertEquals("http://www.telegram.me/AppHelpDesk", started(R.id.optionFourLayout).dataString)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.telegram.messenger" })
        assertEquals("tg://resolve?domain=AppHelpDesk", started(R.id.optionFourLayout).dataString)
    }

    @Test
    fun openWithPicksTheTabAndFillsTheSelectScreen() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        // "apks", "xapk" and "apkm" all contain "apk": each still gets its own tab's select screen
        val screenOf = mapOf("app.aab" to R.id.selectAabFileFragment, "app.apks" to R.id.selectApksFileFragment,
            "app.xapk" to R.id.selectXapkFileFragment, "app.apkm" to R.id.selectApkmFileFragment, "app.apk" to R.id.selectApkFileFragment)
        // mapOf keeps insertion order, so last() is app.apk's FileItem.
        val item = screenOf.map { (name, screen) ->
            val file = File(dir, name)
            // Every file holds the same APK bytes, so only the name decides which screen opens.
            File("target/test-apks/one.apk").copyTo(file, overwrite = true)
            val main = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
            // The file name also serves as the failure message.
            assertEquals(name, screen, main.nav().currentDestination!!.id)
            assertEquals(name, main.findViewById<TextView>(R.id.fileNameTextView).text.toString())
            // The select screen's FILE_DATA argument is the FileItem it shows.
            main.nav().currentBackStackEntry!!.arguments!!.getParcelable<FileItem>("FILE_DATA")!!
        }.last()
        // the apk's FileItem is the file itself: its path, and its icon read from it
        assertEquals(File(dir, "app.apk").path, item.path)
        assertNotNull(item.drawable)
    }

    @Test
    fun openWithAWhatsAppFileCopiesItOrSelectsNoFile() {
        // The provider names item 1 and item 77 but serves only item 77's bytes
        val served = File("target/test-apks/one.apk")
        // Registering the provider this way makes content URIs with this authority reach the fake
        // provider.
        ShadowContentResolver.registerProviderInternal("com.whatsapp.provider.media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(if (u.lastPathSegment == "77") "Shared.apks" else "shared.apk")) }
            override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
                if (u.lastPathSegment == "77") ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY) else throw FileNotFoundException()
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        }.apply { attachInfo(app, ProviderInfo().apply { authority = "com.whatsapp.provider.media" }) })
        // Item 77 gets copied: the screen is chosen from the ".apks" name, and the copy under
        // external storage matches the served bytes.
        var main = start(Intent(Intent.ACTION_VIEW, Uri.parse("content://com.whatsapp.provider.media/item/77")))
        assertEquals(R.id.selectApksFileFragment, main.nav().currentDestination!!.id)
        assertEquals("Shared.apks", main.findViewById<TextView>(R.id.fileNameTextView).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.installButton).visibility)
        val copy = File(Environment.getExternalStorageDirectory(), "Universal Installer/Shared.apks")
        assertTrue(served.readBytes().contentEquals(copy.readBytes()))

        // Item 1 has a name but no bytes, so the ".apk" screen opens without an Install button and
        // a toast reports the read failure.
        main = start(Intent(Intent.ACTION_VIEW, Uri.parse("content://com.whatsapp.provider.media/item/1")))
        assertEquals(R.id.selectApkFileFragment, main.nav().currentDestination!!.id)
        assertEquals(View.GONE, main.findViewById<View>(R.id.installButton).visibility)
        assertEquals("This file could not be read!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun headerTapOpensHelpWithItsTransition() {
        // The header tap shows HelpFragment as the nav host's primary fragment, with a
        // shared-element enter transition; back returns to the dashboard.
        val main = start() as MainActivity
        main.findViewById<View>(R.id.header).performClick()
        idle()
        val help = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment
        assertTrue(help is HelpFragment && help.requireView().isShown)
        assertNotNull(help!!.sharedElementEnterTransition)
        main.onBackPressed()
        idle()
        assertEquals(R.id.dashBoardFragment2, main.nav().currentDestination!!.id)

        // Settings shares the dashboard's layout: its header tap leaves it in place
        main.nav().navigate(R.id.action_dashBoardFragment2_to_optionFragment)
        idle()
        main.findViewById<View>(R.id.header).performClick()
        idle()
        assertEquals(R.id.optionFragment, main.nav().currentDestination!!.id)
    }
}
