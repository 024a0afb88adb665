package app.utils

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.Navigator
import androidx.navigation.fragment.findNavController
import java.io.File
import java.util.Locale

object FileHelper {

    /**
     * Navigates only when the current destination has that action, so a second tap or a late
     * callback from another screen does nothing.
     */
    @JvmOverloads
    fun navigate(fragment: Fragment, actionId: Int, args: Bundle? = null, extras: Navigator.Extras? = null) {
        val navController = fragment.findNavController()
        if (navController.currentDestination?.getAction(actionId) != null) {
            navController.navigate(actionId, args, null, extras)
        }
    }

    // Size in MB with the given number of decimals, e.g. 1.5 for 1,572,864 bytes and 1 decimal
    fun formatSize(file: File, decimals: Int): String =
        String.format(Locale.ENGLISH, "%.${decimals}f", file.length() / (1024.0 * 1024.0))

    // Size in KB
    fun getFileSize(file: File): Long = file.length() / 1024

    /**
     * The app icon of an APK archive, or null when the file is no readable APK.
     */
    fun getThumbnail(file: File, packageManager: PackageManager): Bitmap? {
        val info = packageManager.getPackageArchiveInfo(file.path, 0)?.applicationInfo ?: return null
        info.sourceDir = file.path
        info.publicSourceDir = file.path
        val drawable = info.loadIcon(packageManager) ?: return null
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
}
