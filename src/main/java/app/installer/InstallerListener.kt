/*
 * Callbacks keyed by package id for install readiness, errors, required uninstalls and progress,
 * plus back requests and intent updates.
 */
package app.installer

import android.content.Intent

interface InstallerListener {
    fun onInstallReady(packageId: String)
    fun onInstallError(packageId: String, message: String)
    fun onUninstallRequired(packageId: String, message: String)
    fun onBackRequested()
    fun onIntentUpdated(intent: Intent)
    fun onInstallProgress(packageId: String, message: String)
}
