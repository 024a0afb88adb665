/*
 * Reads a zip archive on the IO dispatcher and streams each APK entry into one PackageInstaller
 * session, then commits it with a broadcast PendingIntent aimed at AppStatusReceiver. Subclasses
 * change the open hooks, and the three overridden properties pass those values to
 * BaseInstallerFragment. startInstall must run while the fragment has a view. It registers the
 * fragment as ActiveInstaller.installEvents before any background work starts, and it posts errors
 * back to the main thread through onInstallError.
 */
package com.evsarel.bundle.xapk

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller.SessionParams
import android.widget.TextSwitcher
import androidx.lifecycle.lifecycleScope
import app.fileselect.BaseInstallerFragment
import app.installer.ActiveInstaller
import com.evsarel.bundle.R
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.common.AppStatusReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.zip.ZipFile

/**
 * Installs a split bundle: every APK in the archive goes into one session. The APKS and APKM
 * installers change only the navigation targets and the label.
 */
open class XapkInstallerFragment : BaseInstallerFragment() {

    open fun getErrorNavigationId(): Int = R.id.action_xapkInstallerFragment_to_errorResolutionFragment
    open fun getDashboardNavigationId(): Int = R.id.action_xapkInstallerFragment_to_dashBoardFragment2
    open fun getFileTypeLabel(): String = getString(R.string.label_xapk)
    /**
     * When true, the status names the file: for the path "/sdcard/x/app.xapk" it shows the
     * installing label, a space and "app.xapk".
     */
    open fun showSelectedFile(): Boolean = false

    override val itemCategory get() = getFileTypeLabel()
    override val errorActionId get() = getErrorNavigationId()
    override val dashboardActionId get() = getDashboardNavigationId()

    override fun startInstall(path: String) {
        val status = if (showSelectedFile())
            getString(R.string.label_installing) + " " + File(path).name
        else getString(R.string.label_installing)
        requireView().findViewById<TextSwitcher>(R.id.textSwitcherStatusMessage).setText(status)
        ActiveInstaller.installEvents = this
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                ZipFile(path).use { zip ->
                    val apks = zip.entries().toList().filter { !it.isDirectory && it.name.endsWith(".apk") }
                    if (apks.isEmpty()) {
                        launch(Dispatchers.Main) { onInstallError("", "No APK found in this file!!") }
                        // This returns from the launch lambda, and because use is inline it still
                        // closes the zip on the way out.
                        return@launch
                    }
                    val sessionId = installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))
                    installer.openSession(sessionId).use { session ->
                        apks.forEach { entry ->
                            zip.getInputStream(entry).use { input ->
                                session.openWrite(entry.name.substringAfterLast("/"), 0, entry.size).use { out ->
                                    input.copyTo(out)
                                    // Forces the written bytes to storage before the stream closes
                                    // and the session is committed.
                                    session.fsync(out)
                                }
                            }
                        }
                        val intent = Intent(TinyApplication.instance, AppStatusReceiver::class.java)
                        val pendingIntent = PendingIntent.getBroadcast(TinyApplication.instance, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        // The outcome arrives later as a broadcast, not as a return value; use
                        // then closes this process's handle on the session.
                        session.commit(pendingIntent.intentSender)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure ends here, including a corrupt zip or a refused session, and only
                // one generic message is shown.
                launch(Dispatchers.Main) { onInstallError("", "This file could not be read!!") }
            }
        }
    }
}
