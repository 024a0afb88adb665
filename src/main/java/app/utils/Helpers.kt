package app.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evsarel.bundle.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import unnamed.ButtonClickListener
import unnamed.NoOpAction

/**
 * The file path behind a picked uri: file uris, primary external-storage documents, raw Downloads
 * documents, and any provider that answers the _data column. Null when none gives one.
 */
fun getPath(context: Context?, uri: Uri): String? {
    if (uri.scheme == "file") return uri.path
    context ?: return null
    if (DocumentsContract.isDocumentUri(context, uri)) {
        val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
        if (uri.authority == "com.android.externalstorage.documents" && parts[0].equals("primary", true))
            return Environment.getExternalStorageDirectory().toString() + "/" + parts.getOrElse(1) { "" }
        // Downloads gives ids of the form raw:<path>; other documents go on to the _data query
        if (uri.authority == "com.android.providers.downloads.documents" && parts[0] == "raw") return parts[1]
    }
    return try {
        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Runs onGranted when read and write storage access are both granted; otherwise asks for them
 * (where the context is an activity) and runs onDenied.
 */
fun requestStoragePermission(context: Context, onGranted: () -> Unit, onDenied: () -> Unit) {
    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        onGranted()
    } else {
        if (context is Activity) ActivityCompat.requestPermissions(context, permissions, 0)
        onDenied()
    }
}

fun Fragment.showDialog(
    title: Int? = null,
    body: Int,
    positiveButton: Int = R.string.lbl_ok,
    positiveAction: () -> Unit = NoOpAction.INSTANCE_ZERO
) {
    val builder = MaterialAlertDialogBuilder(requireContext())
    title?.let { builder.setTitle(it) }
    builder.setMessage(body)
        .setPositiveButton(positiveButton, ButtonClickListener(0, positiveAction))
        .setNegativeButton(android.R.string.cancel, ButtonClickListener(1, NoOpAction.INSTANCE_ONE))
        .show()
}

/**
 * Explains why storage access is needed; OK asks for it again through the launcher.
 */
fun showPermissionDialog(
    context: Context,
    fragment: Fragment,
    launcher: ActivityResultLauncher<String>,
    titleRes: Int,
    messageRes: Int
) {
    MaterialAlertDialogBuilder(context)
        .setTitle(titleRes)
        .setMessage(messageRes)
        .setPositiveButton(R.string.lbl_ok, ButtonClickListener(0, {
            if (fragment.isAdded) launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }))
        .setNegativeButton(android.R.string.cancel, ButtonClickListener(1, NoOpAction.INSTANCE_ONE))
        .show()
}
