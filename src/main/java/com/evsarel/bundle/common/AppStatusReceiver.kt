/*
 * Turns package-installer session status broadcasts into callbacks on the listener held by
 * ActiveInstaller, which is read afresh at each call. With no listener set, results are dropped,
 * though a pending-user-action broadcast still launches the confirmation screen.
 */
package com.evsarel.bundle.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.installer.ActiveInstaller
import app.bundle.core.install.StatusCodes

class AppStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // MIN_VALUE stands for a missing extra (-1 is STATUS_PENDING_USER_ACTION): no branch, no report.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        // orEmpty gives listeners an empty name instead of null when the broadcast carries no
        // package.
        val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME).orEmpty()
        val legacyStatus = intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", -1)
        // Looked up before branching; any status absent from StatusCodes.CODES gets the generic
        // text.
        val errorMessage = StatusCodes.CODES[status] ?: "Something Went Wrong!!"
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                ActiveInstaller.listener?.onInstallReady(packageName)
            }
            PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                ActiveInstaller.listener?.onInstallError(packageName, errorMessage)
            }
            // These three outcomes go to onUninstallRequired instead of onInstallError, with the
            // same looked-up message.
            PackageInstaller.STATUS_FAILURE_INVALID, PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                ActiveInstaller.listener?.onUninstallRequired(packageName, errorMessage)
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                ActiveInstaller.listener?.onInstallError(packageName, errorMessage)
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // The default -1 and any other legacy code match neither branch, so such aborts
                // report nothing.
                when (legacyStatus) {
                    // legacy INSTALL_FAILED_ABORTED
                    -115 -> {
                        ActiveInstaller.listener?.onBackRequested()
                    }
                    // legacy INSTALL_FAILED_VERIFICATION_FAILURE
                    -22 -> {
                        ActiveInstaller.listener?.onInstallError(packageName,"App Cannot be verified!")
                    }
                }
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The !! throws if the broadcast has no confirmation intent.
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                // A receiver's context is not an activity, so NEW_TASK is needed to start the
                // confirmation screen from here.
                context.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // addFlags returns the same intent, so the listener receives it with NEW_TASK
                // already set.
                ActiveInstaller.listener?.onIntentUpdated(confirmIntent)
            }
        }
    }
}
