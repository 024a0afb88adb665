package app.fileselect

import android.content.DialogInterface
import android.widget.CheckBox
import com.evsarel.bundle.TinyApplication
import io.paperdb.Paper

/**
 * On OK with the box ticked, the Xiaomi dialog is not shown again.
 */
class SkipListener(private val checkbox: CheckBox) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (checkbox.isChecked) {
            TinyApplication.getInstance().showXiaomiDialog = false
            Paper.book().write("SHOW_XIAOMI_DIALOG", false)
        }
    }
}
