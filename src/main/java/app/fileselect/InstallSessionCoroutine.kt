/*
 * Copies one APK from a content Uri into a PackageInstaller session and commits it, all on the
 * calling thread. The fragment supplies the installer and content resolver. The install result
 * arrives later as a broadcast to AppStatusReceiver, not as a return value. Any exception is
 * reported on the UI thread through the fragment's onInstallError with an empty package id.
 */
package app.fileselect

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller.SessionParams
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.evsarel.bundle.TinyApplication
import com.evsarel.bundle.common.AppStatusReceiver

internal class InstallSessionCoroutine(
        private val fragment: BaseInstallerFragment,
        private val apkUri: Uri
) {
    fun install() {
        try{
            val apkStream = fragment
                .contentResolver
                .openInputStream(apkUri) ?: return
            apkStream.use { ins ->
                // Size of the APK, passed to the session so it knows how many bytes to expect
                var apkLength = 0L
                // The size lookup is best effort: a failed query is only logged, and an empty
                // cursor or a null size leaves apkLength at 0.
                try {
                    fragment.contentResolver.query(apkUri, arrayOf(OpenableColumns.SIZE), null, null, null).use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            apkLength = cursor.getLong(0)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("DocumentFile", "Failed query: $e")
                }
                // Every call creates and opens a new full-install session.
                val sessionParams = SessionParams(SessionParams.MODE_FULL_INSTALL)
                val sessionId = fragment.installer.createSession(sessionParams)
                val session = fragment.installer.openSession(sessionId)
                // The stream is copied into a single entry, and fsync flushes it before the write
                // is closed; the close has to happen before commit.
                session.openWrite("NAME", 0, apkLength).use { out ->
                    ins.copyTo(out)
                    session.fsync(out)
                }

                val intent = Intent(TinyApplication.instance, AppStatusReceiver::class.java)
                // Request code 100 with FLAG_UPDATE_CURRENT gives every install the same
                // PendingIntent, with its extras replaced.
                val pendingIntent = PendingIntent.getBroadcast(
                    TinyApplication.instance,
                    100,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                )
                session.commit(pendingIntent.intentSender)
                session.close()
            }
        }catch (e:Exception){
            e.printStackTrace()
            // Switches to the UI thread because onInstallError navigates; it is skipped when the
            // fragment has no activity.
            fragment.activity?.runOnUiThread { fragment.onInstallError("","Something went wrong!!") }

        }


    }
}
