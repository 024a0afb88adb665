/*
 * Exercises the select-file screens. start builds MainActivity with install permission granted,
 * openSelect reaches a select screen from a dashboard tab, and pick answers the file picker with a
 * chosen Uri. The tests check how document-provider, file and content Uris become the shown file,
 * which permission screens open when a gate fails, and which files the size and APK checks let
 * through to the installer. That last check navigates with a FileItem and taps Install. Pro state
 * lives in ProFlags and Paper, so free resets it after each test.
 */
package com.evsarel.bundle

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import androidx.core.os.bundleOf
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import app.config.ProFlags
import app.fileselect.BaseSelectFileFragment
import com.evsarel.bundle.model.FileItem
import com.google.android.material.tabs.TabLayout
import io.paperdb.Paper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class SelectTest {
    private val root = Environment.getExternalStorageDirectory()
    private lateinit var main: MainActivity

    @After
    fun free() {
        // Pro state outlives a test in the sandbox, so each test ends unpaid here.
        ProFlags.proStatus = ""
        Paper.book().write("IS_PRO", false)
    }

    private fun start() {
        ShadowEnvironment.addExternalDir("emulated")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // Granted by default, so the unknown-sources gate passes unless a test revokes it.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
    }

    private fun nav() = Navigation.findNavController(main, R.id.nav_host_fragment)
    /**
     * The path the current destination received, read from its back stack entry's arguments.
     */
    private fun path() = nav().currentBackStackEntry!!.arguments!!.getString("FILE_PATH")
    private fun click(id: Int) {
        main.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper()
    }

    private fun openSelect(tab: Int) {
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        click(R.id.optionTwoLayout)
    }

    /**
     * Taps the open button, takes the intent it started for a result, and answers it with
     * RESULT_OK and uri. The started intent is returned so its type can be checked.
     */
    private fun pick(uri: Uri): Intent {
        click(R.id.openFileButton)
        val started = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
        return started
    }

    private fun put(name: String, from: String) = File(root, name).also {
        it.parentFile!!.mkdirs(); File("target/test-apks/$from.apk").copyTo(it)
    }

    @Test
    fun apkPickedThroughPickerOpensInstaller() {
        put("Download/two.apk", "two")
        start()
        // Registers a provider for each documents authority, with the authority minus .documents
        // as its package and the provider interface as its filter, so document Uris under that
        // authority resolve.
        for (authority in listOf("com.android.externalstorage.documents", "com.android.providers.downloads.documents")) {
            val provider = ComponentName(authority.removeSuffix(".documents"), "DocumentsProvider")
            shadowOf(main.packageManager).addProviderIfNotPresent(provider).authority = authority
            shadowOf(main.packageManager).addIntentFilterForProvider(provider, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        openSelect(3)
        assertEquals(APK, nav().currentDestination?.id)
        assertEquals("Select apk file", main.findViewById<TextView>(R.id.openFileButton).text.toString())

        // the picker's Downloads answers a raw:<path> document
        pick(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:" + put("Download/one.apk", "one").path))
        // The raw: document resolves straight to the file at that path.
        assertEquals("one.apk", main.findViewById<TextView>(R.id.fileNameTextView).text.toString())

        // and storage a primary external-storage document
        val picker = pick(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/two.apk"))
        // The picker is limited to the APK MIME type.
        assertEquals("application/vnd.android.package-archive", picker.type)
        assertEquals("two.apk", main.findViewById<TextView>(R.id.fileNameTextView).text.toString())
        // A picked APK shows its icon.
        assertNotNull(main.findViewById<ImageView>(R.id.imageView).drawable)

        // not idled: the installer screen starts installing when shown
        main.findViewById<View>(R.id.installButton).performClick()
        // The installer receives the file's plain path, not the document Uri.
        assertEquals(R.id.apkInstallerFragment, nav().currentDestination?.id)
        assertEquals(File(root, "Download/two.apk").path, path())
    }

    /**
     * Drains every activity started so far, oldest first, stopping at the first null.
     */
    private fun started() = generateSequence { shadowOf(main).nextStartedActivity?.action }.toList()

    @Test
    fun gatesAndWrongExtension() {
        start()
        openSelect(3)
        // Revoked after the screen opened, so only the open tap meets the gate.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(false)
        click(R.id.openFileButton)
        // Only the unknown-sources settings screen opens.
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), started())

        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        val ops = shadowOf(main.getSystemService(AppOpsManager::class.java))
        fun storage(mode: Int) = ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, main.applicationInfo.uid, main.packageName, mode)
        storage(AppOpsManager.MODE_ERRORED)
        click(R.id.openFileButton)
        // With all-files access denied, both the settings screen and a runtime permission request
        // start. They are compared as a set, so their order does not matter.
        assertEquals(setOf(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "android.content.pm.action.REQUEST_PERMISSIONS"), started().toSet())

        storage(AppOpsManager.MODE_ALLOWED)
        // A file Uri to an .aab on the APK screen is refused by its extension.
        pick(Uri.fromFile(File(root, "x.aab")))
        assertEquals("Please select a apk file", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.findViewById<View>(R.id.installButton).visibility)

        // a provider that answers the _data column
        ShadowContentResolver.registerProviderInternal("media.test", object : ContentProvider() {
            override fun onCreate() = true
            // Every query answers one row whose _data column is the path of y.apk, created on the
            // spot.
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(put("y.apk", "two").path)) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // A content Uri is resolved to a file through that _data column.
        pick(Uri.parse("content://media.test/1"))
        assertEquals("y.apk", main.findViewById<TextView>(R.id.fileNameTextView).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.installButton).visibility)
    }

    @Test
    fun rewardedAdThatCannotShowStillInstalls() {
        // With this set, accepted .aab files go to the installer info screen, as the destination
        // checks below expect.
        Paper.book().write("SHOW_BUNDLE_INSTALLATION_STEPS", true)
        start()
        // Opens the AAB select screen directly, with a FileItem for a 1 MiB file.
        nav().navigate(AAB, bundleOf("FILE_DATA" to FileItem("1.aab", 0, "", aab(1).path, null, 0L, "")))
        ShadowLooper.idleMainLooper()
        // offline no rewarded ad loads, so showing it fails
        val select = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment
        (select as BaseSelectFileFragment).showRewardedAd()
        // Even though the ad cannot show, the flow goes on to the installer info screen with the
        // same path.
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.aabInstallerInfoFragment, nav().currentDestination?.id)
        assertEquals(aab(1).path, path())
    }

    private fun install(screen: Int, file: File): Int? {
        // FileItem carries the file's name, length and path; the other fields are left blank or
        // zero.
        val item = FileItem(file.name, file.length(), "", file.path, null, 0L, "")
        nav().navigate(screen, bundleOf("FILE_DATA" to item))
        ShadowLooper.idleMainLooper()
        click(R.id.installButton)
        // The destination stays on the select screen if the file was rejected.
        return nav().currentDestination?.id
    }

    /**
     * setLength sizes the file at exactly mb MiB without writing data; 75 gives 78,643,200 bytes.
     * Calling again with the same mb reopens the same file at the same length.
     */
    private fun aab(mb: Long) = File(root, "$mb.aab").also { f -> RandomAccessFile(f, "rw").use { it.setLength(mb shl 20) } }
    /**
     * last = 1 is the newest shown dialog, and 2 the one before it.
     */
    private fun dialog(last: Int = 1) = ShadowDialog.getShownDialogs().let { it[it.size - last] }
    private fun message(last: Int = 1) = dialog(last).findViewById<TextView>(android.R.id.message).text.toString()
    private val AAB = R.id.selectAabFileFragment
    private val APK = R.id.selectApkFileFragment
    private val invalid = "This file cannot be installed. Please select another one."

    @Test
    fun isValidFileAabLimitsAndApkChecks() {
        Paper.book().write("SHOW_BUNDLE_INSTALLATION_STEPS", true)
        start()
        // 75 MiB is accepted without Pro; 76 is the first size refused.
        assertEquals(R.id.aabInstallerInfoFragment, install(AAB, aab(75)))
        assertEquals(aab(75).path, path())
        assertEquals(AAB, install(AAB, aab(76)))
        // A rejected size shows two dialogs: the newest with the general message, and the one
        // before it with the size limit and a Get Pro button.
        assertEquals(invalid, message())
        assertEquals("Please select a file smaller than 75MB. Get Pro to upload larger files up to 200MB.", message(2))
        (dialog(2) as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.getProFragment, nav().currentDestination?.id)

        // After Pro is activated, the limit moves to 200 MiB.
        main.onProActivated()
        assertEquals(R.id.aabInstallerInfoFragment, install(AAB, aab(200)))
        assertEquals(AAB, install(AAB, aab(201)))
        // Over 200 MiB, the earlier dialog uses the Pro wording.
        assertEquals("Please select a file smaller than 75MB & 200MB with Pro.", message(2))

        // APK: an archive that requires splits, and one that is no archive at all
        assertEquals(APK, install(APK, put("split.apk", "split")))
        // An APK that needs splits is refused with the general message.
        assertEquals(invalid, message())
        assertEquals(APK, install(APK, File(root, "bad.apk").apply { writeText("no zip") }))
        assertEquals(invalid, message())
    }
}
