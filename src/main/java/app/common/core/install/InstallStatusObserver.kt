package app.common.core.install

import android.view.View
import androidx.lifecycle.Observer
import app.fileselect.BaseInstallerFragment
import com.evsarel.bundle.R

// The progress bar shows while the file is uploaded, converted and downloaded
class InstallStatusObserver(private val fragment: BaseInstallerFragment) : Observer<Boolean> {
    override fun onChanged(installing: Boolean) {
        fragment.view?.findViewById<View>(R.id.progressIndicatorDeterminate)?.visibility =
            if (installing) View.VISIBLE else View.GONE
    }
}
