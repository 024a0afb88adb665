package app.core.common.support

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object UriResolver {
    /**
     * A File named after the content's display name, or null when the provider gives none.
     */
    fun resolveFile(context: Context, uri: Uri?): File? {
        uri ?: return null
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return File(it.getString(0))
        }
        return null
    }
}
