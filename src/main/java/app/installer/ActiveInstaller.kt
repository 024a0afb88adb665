package app.installer

import f.a.a.n.AdUiListener

/**
 * The screens that currently receive ad, install and pro state events.
 */
object ActiveInstaller {
    var uiListener: AdUiListener? = null
    var listener: InstallerListener? = null
    var installEvents: InstallEvents? = null
    var proStateListener: ProStateListener? = null
}
