/*
 * Maps PackageInstaller failure status codes to user-facing text; a status missing from the map,
 * such as STATUS_SUCCESS, looks up to null.
 */
package app.bundle.core.install

import android.content.pm.PackageInstaller

/**
 * A message for each PackageInstaller failure status.
 */
object StatusCodes {
    /**
     * mapOf keeps the seven pairs in the order listed, and the keys are the platform's Int
     * constants.
     */
    val CODES = mapOf(
        PackageInstaller.STATUS_FAILURE to "Installation failed!!",
        PackageInstaller.STATUS_FAILURE_ABORTED to "Installation was aborted!!",
        PackageInstaller.STATUS_FAILURE_BLOCKED to "Installation was blocked by the device!!",
        PackageInstaller.STATUS_FAILURE_CONFLICT to "The app conflicts with an installed app!!",
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE to "The app is not compatible with this device!!",
        PackageInstaller.STATUS_FAILURE_INVALID to "The package is invalid!!",
        PackageInstaller.STATUS_FAILURE_STORAGE to "Not enough storage to install the app!!"
    )
}
