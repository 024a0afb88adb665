package app.common.core.install

import androidx.lifecycle.Observer
import app.fileselect.BaseInstallerFragment
import java.io.File

// The converted APK is ready: remember it and show it
class InstallFileObserver(private val fragment: BaseInstallerFragment) : Observer<File> {
    override fun onChanged(file: File) {
        fragment.archivePath = file.path
        fragment.showFileInfo()
    }
}
