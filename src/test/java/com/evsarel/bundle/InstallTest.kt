/*
 * Drives the package-install screens end to end under Robolectric. Each test opens an installer
 * destination with a file path, waits until a session commit has sent its status intent to
 * AppStatusReceiver, then plays the platform by broadcasting an install status and checks the
 * screen that follows. install wraps the navigation in awaitCommit, which counts those status
 * intents before and after the action. status must follow an install, because it reads the last
 * session's id. Fixture APKs are copied or zipped into external storage, so the app reads them
 * from there.
 */
package com.evsarel.bundle

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.evsarel.bundle.common.AppStatusReceiver
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built and resumed on the first use of nav or view. JUnit makes a new test instance for each
     * test method, so each test gets its own activity.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * A getter, so each use looks the controller up again on the current activity.
     */
    private val nav get() = main.get().findNavController(R.id.nav_host_fragment)
    /**
     * Also a getter: every read lists the installer's sessions as they are now, which is how a
     * test counts 1 after the first install and 2 after a retry.
     */
    private val sessions get() = app.packageManager.packageInstaller.allSessions

    /** Opens an installer [screen] on [path] as the select screens do, and waits for its commit. */
    private fun install(path: String, screen: Int = R.id.apkInstallerFragment) = awaitCommit { nav.navigate(screen, bundleOf("FILE_PATH" to path)) }

    /** Runs [action], then waits (bounded) until a session commit has sent its status intent. */
    private fun awaitCommit(action: () -> Unit) {
        // Counts the intents the application has broadcast to AppStatusReceiver's class. status()
        // sends to the same receiver, so its broadcasts add to this count too.
        val commits = { shadowOf(app).broadcastIntents.count { it.component?.className == AppStatusReceiver::class.java.name } }
        // Taken before the action, so an earlier commit in the same test, as in the failure loop,
        // does not end the wait at once.
        val before = commits()
        action()
        // The wait's result is not checked here; if no commit arrives within the bound, the
        // assertions that follow in the test report it.
        await { commits() > before }
    }

    /** Lets the main looper (and its clock) run until [done], for at most about 10 s of its clock. */
    private fun await(done: () -> Boolean): Boolean {
        // 100 rounds of 100 ms of looper clock give the bound of about 10 s. The 20 ms real sleep
        // lets work on other threads post back to the main looper between rounds.
        repeat(100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        // Returned only after all 100 rounds fail, so callers that need the condition wrap the
        // call in assertTrue.
        return false
    }

    /**
     * Plays the installer's result: it broadcasts the given code for package com.example.one with
     * the last session's id, so it throws unless an install has made a session. extras runs last
     * on the intent and can add values such as EXTRA_INTENT. The 2 s idle lets the receiver and
     * the navigation it causes finish.
     */
    private fun status(status: Int, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(app, AppStatusReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.one")
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessions.last().sessionId).apply(extras))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }

    /**
     * Overwrites any earlier copy, since one test calls this several times.
     */
    private fun apk(): File = File("target/test-apks/one.apk").copyTo(File(Environment.getExternalStorageDirectory(), "one.apk"), true)
    private fun view(id: Int) = main.get().findViewById<View>(id)
    // Both lines of the status switcher: under Robolectric its getNextView always gives the second.
    private fun statusLines() = (view(R.id.textSwitcherStatusMessage) as TextSwitcher).let { s -> (0..1).map { (s.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun apkInstallsThenOpensTheApp() {
        // Copies the fixture, opens the APK installer on it and waits for its commit.
        install(apk().path)
        assertTrue("Installing…" in statusLines())
        assertEquals(1, sessions.size)

        // Registers a launchable activity for the installed package before success is reported, so
        // the Open button has an activity to resolve.
        val launcher = ComponentName("com.example.one", "com.example.one.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        status(PackageInstaller.STATUS_SUCCESS)
        assertTrue("Installed successfully" in statusLines())
        // The success animation is shown along with the success text.
        assertEquals(View.VISIBLE, view(R.id.lottieView).visibility)
        // Open and Close appear when the success animation ends.
        assertTrue(await { view(R.id.cancelButton).visibility == View.VISIBLE })
        // Open must start exactly the launcher activity registered above.
        view(R.id.openFileButton).performClick()
        assertEquals(launcher, shadowOf(main.get()).nextStartedActivity.component)
    }

    @Test
    fun conflictUninstallsThenResumesTheSameFile() {
        install(apk().path)
        // A conflict leads to the error-resolution screen, which offers Uninstall.
        status(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(R.id.errorResolutionFragment, nav.currentDestination?.id)
        assertEquals(View.VISIBLE, view(R.id.unInstallButton).visibility)
        assertEquals(app.getString(R.string.lbl_uninstall_the_current_app), (view(R.id.messageTextView) as TextView).text)

        // Uninstall asks the system to remove the package with ACTION_DELETE, using a package: URI
        // built from the name that status sent.
        view(R.id.unInstallButton).performClick()
        val delete = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_DELETE, delete.intent.action)
        assertEquals("package:com.example.one", delete.intent.dataString)
        // Answering the delete with RESULT_OK returns to the APK installer, which installs the
        // same file again. awaitCommit waits for that second commit, hence two sessions.
        awaitCommit { shadowOf(main.get()).receiveResult(delete.intent, Activity.RESULT_OK, null) }
        assertEquals(R.id.apkInstallerFragment, nav.currentDestination?.id)
        assertEquals(2, sessions.size)
    }

    @Test
    fun failuresShowTheirMessageAndOtherStatusesAct() {
        // An unreadable file ends on the error screen.
        install(File(Environment.getExternalStorageDirectory(), "missing.apk").path)
        // Runs whatever is still queued, so the move to the error screen has happened before the
        // checks.
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.errorResolutionFragment, nav.currentDestination?.id)
        assertEquals("Something went wrong!!", (view(R.id.messageTextView) as TextView).text)
        assertEquals("Close", (view(R.id.cancelButton) as Button).text)
        view(R.id.cancelButton).performClick()
        // Close on the error screen goes back to the dashboard, which the loop below starts from.
        assertEquals(R.id.dashBoardFragment2, nav.currentDestination?.id)

        // Storage and the generic failure: the error screen with StatusCodes' message, no Uninstall.
        for ((code, message) in mapOf(PackageInstaller.STATUS_FAILURE_STORAGE to "Not enough storage to install the app!!",
                PackageInstaller.STATUS_FAILURE to "Installation failed!!")) {
            // Each round copies the APK again. The previous round's Close has left the app on the
            // dashboard.
            install(apk().path)
            status(code)
            assertEquals(message, (view(R.id.messageTextView) as TextView).text)
            assertEquals(View.GONE, view(R.id.unInstallButton).visibility)
            view(R.id.cancelButton).performClick()
        }

        // Pending user action: the confirmation starts; its return reaches the installer.
        install(apk().path)
        // The confirmation screen the platform would show the user, passed in EXTRA_INTENT.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        // Started from the application context, so it is read from the application's shadow.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // Simulates the user coming back to MainActivity after confirming. The installer then
        // shows an indeterminate progress bar.
        main.newIntent(Intent(app, MainActivity::class.java))
        assertTrue(main.get().findViewById<LinearProgressIndicator>(R.id.progressIndicatorDeterminate).isIndeterminate)

        // Aborted by the user: back to the dashboard.
        status(PackageInstaller.STATUS_FAILURE_ABORTED) { putExtra("android.content.pm.extra.LEGACY_STATUS", -115) }
        assertEquals(R.id.dashBoardFragment2, nav.currentDestination?.id)
    }

    /** Writes a zip of name → file under external storage. */
    private fun archive(name: String, entries: Map<String, File>) = File(Environment.getExternalStorageDirectory(), name).also { f ->
        ZipOutputStream(f.outputStream()).use { zip -> entries.forEach { (n, src) -> zip.putNextEntry(ZipEntry(n)); src.inputStream().use { it.copyTo(zip) } } }
    }

    /** Robolectric's session keeps no names: this one records them. */
    @Implements(PackageInstaller.Session::class)
    class NamedSession : ShadowPackageInstaller.ShadowSession() {
        /**
         * Records each entry name written into a session, in the order the installer writes them.
         */
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = super.openWrite(name, offsetBytes, lengthBytes).also { names += name }
        /**
         * Kept in the companion so the test can still read the names after the session is done.
         */
        companion object { val names = mutableListOf<String>() }
    }

    @Test
    @Config(shadows = [NamedSession::class])
    fun xapkInstallsAllItsApksInOneSession() {
        // Three entries in this order: manifest.json carries split.apk's bytes, base.apk the
        // copied APK, and config.apk another fixture. mapOf keeps this insertion order in the zip.
        val entries = mapOf("manifest.json" to File("target/test-apks/split.apk"), "base.apk" to apk(), "config.apk" to File("target/test-apks/two.apk"))
        install(archive("app.xapk", entries).path, R.id.xapkInstallerFragment)
        assertEquals(1, sessions.size)
        // manifest.json is not written. The two APK entries go into the single session in archive
        // order.
        assertEquals(listOf("base.apk", "config.apk"), NamedSession.names)
        // The xapk installer's status line carries no file name, unlike the .apks one checked
        // below.
        assertEquals("Installing…", statusLines()[1])
        status(PackageInstaller.STATUS_SUCCESS)
        assertTrue("Installed successfully" in statusLines())
        // Open appears only once the success animation ends, hence the wait.
        assertTrue(await { view(R.id.openFileButton).visibility == View.VISIBLE })

        // the .apks installer names the file while it installs
        install(archive("gamma.apks", entries).path, R.id.apksInstallerFragment)
        // The same entries under a .apks name: this installer's line adds the archive's name.
        assertEquals("Installing… gamma.apks", statusLines()[1])
    }

    @Test
    fun archivesWithoutApksEndOnTheErrorScreen() {
        // An archive whose only entry is manifest.json holds nothing to install.
        install(archive("none.apks", mapOf("manifest.json" to File("target/test-apks/split.apk"))).path, R.id.apksInstallerFragment)
        assertEquals(R.id.errorResolutionFragment, nav.currentDestination?.id)
        assertEquals("No APK found in this file!!", (view(R.id.messageTextView) as TextView).text)
        view(R.id.cancelButton).performClick()
        // A path with no file behind it gives the read error instead.
        install(File(Environment.getExternalStorageDirectory(), "gone.xapk").path, R.id.xapkInstallerFragment)
        assertEquals("This file could not be read!!", (view(R.id.messageTextView) as TextView).text)
    }
}
